/*
 * Reads a weak reference's target, giving null when the reference is null or its target has been
 * cleared.
 */
package cn.talrolor.lib.util.activity;

import java.lang.ref.WeakReference;

/****************************************************************
 * <p>业务描述： weak引用的帮助类</p>
 ****************************************************************/
public class WeakReferences {
    /**
     * 取弱引用中的值
     */
    public static <T> T get(WeakReference<T> value) {
        return value == null ? null : value.get();
    }
}
