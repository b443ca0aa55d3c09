package com.tencent.bugly.webank.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for WeBank's build of Tencent Bugly (not served; the public Bugly would send to its own
 * servers). initCrashReport installs a handler for uncaught exceptions that asks the callback for
 * its extra data and writes the report (app, channel, version, user data, extra data, stack) to the
 * log, then hands the exception on to the previous handler.
 */
public class CrashReport {

    private static final Map<String, String> userData = new HashMap<>();
    private static final Map<String, String> sdkData = new HashMap<>();

    public static class CrashHandleCallback {
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    public static class UserStrategy {
        CrashHandleCallback callback;
        String channel;
        String packageName;
        String version;

        public UserStrategy(Context context) {
            packageName = context.getPackageName();
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }

        public void setAppChannel(String channel) {
            this.channel = channel;
        }

        public void setAppPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setAppVersion(String version) {
            this.version = version;
        }
    }

    public static void setSdkExtraData(Context context, String appId, String version) {
        sdkData.put(appId, version);
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static void initCrashReport(Context context, final String appId, boolean debug, final UserStrategy strategy) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Map<String, String> extra = strategy.callback == null ? null
                        : strategy.callback.onCrashHandleStart(0, e.getClass().getName(), e.getMessage(), Log.getStackTraceString(e));
                Log.e("CrashReport", "crash in " + appId + " " + strategy.packageName + " " + strategy.channel + " "
                        + strategy.version + " user=" + userData + " sdk=" + sdkData + " extra=" + extra + "\n" + Log.getStackTraceString(e));
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }
}
