/*
 * Runs a task on the main thread: directly when the caller is already there, otherwise posted to a
 * Handler on the main looper.
 */
package com.webank.common.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * 线程切换工具
 */
public class ThreadOperate {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * 在主线程执行, 已在主线程时立即执行.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Posted tasks run later, so the caller can't assume the task has finished when this
            // returns.
            MAIN.post(runnable);
        }
    }
}
