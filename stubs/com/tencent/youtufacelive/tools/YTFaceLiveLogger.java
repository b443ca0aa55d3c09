package com.tencent.youtufacelive.tools;

/**
 * Stand-in for Tencent YouTu's face-live library: where its log goes.
 */
public class YTFaceLiveLogger {

    public interface IFaceLiveLogger {
        void v(String tag, String msg);

        void d(String tag, String msg);

        void w(String tag, String msg);

        void i(String tag, String msg);

        void e(String tag, String msg);
    }

    private static boolean enabled;
    private static IFaceLiveLogger logger;

    public static void enableLog() {
        enabled = true;
    }

    public static void setLog(IFaceLiveLogger log) {
        logger = log;
    }

    public static void d(String tag, String msg) {
        if (enabled && logger != null) {
            logger.d(tag, msg);
        }
    }
}
