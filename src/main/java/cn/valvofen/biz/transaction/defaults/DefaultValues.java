/*
 * Supplies two fixed defaults: a timeout of 300 and a ratio of 2.0.
 */
package cn.valvofen.biz.transaction.defaults;

public class DefaultValues {
    public static int getDefaultTimeout() {
        return 300;
    }

    public static float getDefaultRatio() {
        return 2.0f;
    }
}
