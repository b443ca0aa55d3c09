/*
 * Supplies device and app details for analytics reports, each read fresh on every call rather than
 * cached. All state is static: init stores the application context, and the setters store the
 * server URL, app id and open id. Every getter that needs the context returns an empty string
 * until init has run, while the ones read from Build, the default Locale or the time zone work
 * without it.
 */
package com.webank.analytics.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 上报时附带的设备与应用信息; 各值在读取时取当前值. 上传请求以它为基类.
 */
public class DeviceInfo {

    private static Context context;
    private static String serverUrl;
    private static String appId;
    private static String openId;

    static void init(Context appContext) {
        // Keeps the application context rather than the one passed in, so a passed activity is not
        // held by this static field.
        context = appContext.getApplicationContext();
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void setOpenId(String id) {
        openId = id;
    }

    public static String getSdkVersion() {
        return "v1.0.4";
    }

    public static String getSdkName() {
        return "WBAnalytics";
    }

    /**
     * Analytics.initialize 把渠道放在 appId 里.
     */
    public static String getChannel() {
        return appId;
    }

    public static String getDeviceId() {
        if (context == null) {
            return "";
        }
        String id = DeviceUtils.getDeviceId(context);
        // Falls back to the Android ID only when DeviceUtils returns null; an empty id is returned
        // as it is.
        return id != null ? id : DeviceUtils.getAndroidId(context);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @SuppressWarnings("deprecation")
    public static String getNetworkType() {
        if (context == null) {
            return "";
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the type is reported as "none", which differs from the empty
        // string returned before init.
        return info == null ? "none" : info.getTypeName();
    }

    public static String getCarrier() {
        TelephonyManager telephony = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service, or a null operator name, gives an empty string.
        return telephony == null || telephony.getNetworkOperatorName() == null ? "" : telephony.getNetworkOperatorName();
    }

    public static String getScreenSize() {
        if (context == null) {
            return "";
        }
        DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(context);
        // Width first, e.g. a 1080 by 2340 display gives "1080x2340".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getLocale() {
        return context == null ? "" : DeviceUtils.getLocale(context);
    }

    public static String getTimeZone() {
        return DeviceUtils.getTimeZoneName();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCpuAbi() {
        // The first entry of the supported ABI list is the device's preferred ABI; an empty list
        // gives an empty string.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getResolution() {
        // Returns the screen density in dpi as text, e.g. "440"; the pixel size comes from
        // getScreenSize.
        return context == null ? "" : String.valueOf(DeviceUtils.getDisplayMetrics(context).densityDpi);
    }

    public static String getAppName() {
        return context == null ? "" : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getPackageName() {
        return context == null ? "" : context.getPackageName();
    }
}
