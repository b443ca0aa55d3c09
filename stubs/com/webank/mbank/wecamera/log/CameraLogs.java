package com.webank.mbank.wecamera.log;

/**
 * Stand-in for WeBank's camera library (WeCamera): where the camera's log goes.
 */
public class CameraLogs {

    public interface LogDelegate {
        void v(String tag, Throwable tr, String format, Object... args);

        void d(String tag, Throwable tr, String format, Object... args);

        void i(String tag, Throwable tr, String format, Object... args);

        void w(String tag, Throwable tr, String format, Object... args);

        void e(String tag, Throwable tr, String format, Object... args);
    }

    public interface LogPrinter extends LogDelegate {
    }

    private static LogDelegate delegate;

    public static void setLogDelegate(LogDelegate logDelegate) {
        delegate = logDelegate;
    }

    public static void d(String tag, String format, Object... args) {
        if (delegate != null) {
            delegate.d(tag, null, format, args);
        }
    }

    public static void e(String tag, Throwable tr, String format, Object... args) {
        if (delegate != null) {
            delegate.e(tag, tr, format, args);
        }
    }
}
