/*
 * Debounces clicks with one static timestamp shared by all callers: a call within two seconds of
 * the last accepted one returns true and is not recorded.
 */
package cn.valvofen.lib.photo.easyphotos.utils;

/**
 * 类描述：防止快速多次点击控件
 */
public class FastClick {
    private static long lastClickTime;

    public FastClick() {

    }

    //是否快速点击了控件
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // 两次点击时间间隔小于2秒则不被认定为有效点击
        if (0 < timeD && timeD < 2000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
