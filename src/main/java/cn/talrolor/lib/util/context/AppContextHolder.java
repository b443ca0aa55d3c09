/*
 * Static holder of the Application, stored by set and returned by get, getContext, getAppContext
 * and getApplication, which all read the same field. It also keeps a Handler on the main Looper
 * that is built on first use. All four getters return null before set is called.
 */
package cn.talrolor.lib.util.context;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 全局 Application 持有者，由容器在启动时设置.
 */
public final class AppContextHolder {

    private static Application application;

    private static Handler mainHandler;

    public static void set(Application application) {
        AppContextHolder.application = application;
    }

    public static Application get() {
        return application;
    }

    public static Application getContext() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * synchronized so two threads making the first call still share a single Handler.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static Handler getHandler() {
        return getMainHandler();
    }
}
