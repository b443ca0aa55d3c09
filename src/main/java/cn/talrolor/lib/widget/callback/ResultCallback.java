/*
 * Single callback that reports whether an operation succeeded.
 */
package cn.talrolor.lib.widget.callback;

/**
 * 操作结果回调
 */
public interface ResultCallback {

    void onResult(boolean result);
}
