/*
 * Returns the text after the last dot of a class name.
 */
package cn.talrolor.lib.util.naming;

public class ClassNameUtils {

    public static String simpleNameOf(String clsName){
        // With no dot, lastIndexOf gives -1, so the start index is 0 and the whole string returns;
        // "a.b.C" gives "C".
        return clsName.substring(clsName.lastIndexOf('.')+1,clsName.length());
    }

}
