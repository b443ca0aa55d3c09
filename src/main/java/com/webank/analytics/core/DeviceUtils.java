/*
 * Static helpers that read device and app facts from Android services, the Context and JVM
 * defaults. Several catch failures, log them under tag "k" and return null or an empty string
 * instead; version name and display metrics are cached in static fields for the life of the
 * process.
 */
package com.webank.analytics.core;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 设备及应用信息工具类
 */
public class DeviceUtils {
    private static final String TAG;
    private static String versionName;
    private static DisplayMetrics displayMetrics;

    static {
        TAG = "k";
        versionName = "";
    }

    public static String getTimeZoneName() {
        // Short standard-time name of the default zone; daylight saving is ignored because the
        // first argument is false.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * 获取栈顶Activity所在的包名，无权限时返回null
     */
    public static String getTopActivityPackageName(Context context) {
        // Asks for one running task and reads the first; without GET_TASKS it logs and returns
        // null.
        if (hasPermission(context, Manifest.permission.GET_TASKS)) {
            return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningTasks(1).get(0).topActivity.getPackageName();
        }
        Logger.error(TAG, "Could not get permission of android.permission.GET_TASKS");
        return null;
    }

    private static boolean hasPermission(Context context, String permission) {
        boolean granted = false;
        try {
            // Any failure here, including a null context, is caught and treated as not granted.
            if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.error(TAG, e.getMessage());
        }
        return granted;
    }

    /**
     * 前三个参数的字符串长度之和是否超过61440
     */
    public static boolean isTooLong(Object... values) {
        // Only the first three arguments are summed, so callers must pass at least three; nulls
        // count as zero. E.g. lengths 60000, 1000 and 441 total 61441 and return true, while
        // exactly 61440 returns false.
        int length = 0;
        for (int i = 0; i < 3; i++) {
            Object value = values[i];
            if (value != null) {
                length += value.toString().length();
            }
        }
        return length > 61440;
    }

    public static String getAppVersionName(Context context) {
        // Cached after the first successful lookup; when the package has no version name "" is
        // returned but the field stays null, so the next call queries again.
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        try {
            if ((versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName) == null) {
                return "";
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.error(TAG, e.getMessage());
        }
        return versionName;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Filled on the first call and reused, so later calls ignore their context.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    public static String getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Joins language and country, e.g. "en_US"; a locale without a country gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        return androidId == null ? "" : androidId;
    }

    public static String getDeviceId(Context context) {
        try {
            // Returns null when the permission is missing, the manager returns null, or anything
            // throws.
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (deviceId != null) {
                    return deviceId;
                }
            } else {
                Logger.error(TAG, "Could not get permission of android.permission.READ_PHONE_STATE");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.error(TAG, "get device id error:" + e.getMessage());
        }
        return null;
    }
}
