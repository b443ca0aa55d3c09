package cn.talrolor.lib.util.text;

/**
 * StringUtils 的另一个名字, 方法都在 StringUtils 中.
 */
public class StringUtils2 extends StringUtils {
}
