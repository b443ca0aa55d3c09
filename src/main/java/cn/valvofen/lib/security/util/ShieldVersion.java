/*
 * Reports a fixed shield version of 2.0.
 */
package cn.valvofen.lib.security.util;

public class ShieldVersion {

    /**
     * 获取盾版本号
     */
    public static float getVersion() {
        return 2f;
    }

}
