/*
 * Process-wide static switches and endpoints read by the reporting code; the server address and
 * app id setters also push their value into DeviceInfo, so both classes hold the same value.
 */
package com.webank.analytics.core;

public class AnalyticsConfig {
    private static boolean enabled;
    private static boolean debugEnabled;
    private static final String TAG = "e";
    private static String serverUrl; //服务端地址
    private static String baseUrl; //上报http地址
    private static String appId; //appId

    /**
     * 服务端域名
     */
    public static void setServerUrl(String serverUrl) {
        AnalyticsConfig.serverUrl = serverUrl;
        DeviceInfo.setServerUrl(serverUrl);
    }


    /**
     * 上报基础域名
     */
    public static void setBaseUrl(String baseUrl) {
        AnalyticsConfig.baseUrl = baseUrl;
    }

    /**
     * appId
     */
    public static void setAppId(String appId) {
        AnalyticsConfig.appId = appId;
        DeviceInfo.setAppId(appId);
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
        // This warning reaches logcat only if Logger's level is WARN or lower at call time;
        // Analytics.initialize calls this before it sets the level.
        if (!enable) {
            Logger.warn(TAG, "!!!!!!WBAnalyticsService has been disabled!!!!!!");
        }
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        AnalyticsConfig.debugEnabled = debugEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

}
