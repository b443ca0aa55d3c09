/*
 * Runs work on a shared cached thread pool or on the main thread, comparing loopers to tell which
 * thread is current.
 */
package cn.talrolor.lib.util.utils;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.talrolor.lib.util.context.AppContextHolder;

public class ThreadUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 在后台线程执行.
     */
    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * 在主线程执行, 已在主线程时立即执行.
     */
    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs before this returns; otherwise it is queued on the
        // main handler and runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            AppContextHolder.getMainHandler().post(runnable);
        }
    }

}
