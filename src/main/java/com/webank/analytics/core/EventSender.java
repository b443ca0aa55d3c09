/*
 * Sends analytics events one at a time. initialize stores the app id and hands the context to
 * DeviceInfo. report then builds an event from the category, message and properties, adds the
 * stored user id and uploads it at once through the shared reporter's client. Calls to report
 * before a successful initialize, or while AnalyticsConfig has reporting off, do nothing.
 */
package com.webank.analytics.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 事件发送: 初始化后, 上报开启时每个事件(附设备信息)立即经 AnalyticsReporter 的客户端发出; 过长的事件丢弃.
 */
public class EventSender {

    private static final String TAG = "EventSender";
    private static String appId;
    private static String userId;
    private static boolean initialized;

    public static boolean initialize(Context context, String id, String appName) {
        // A null context or an empty id fails and leaves the sender uninitialized, so later
        // reports are ignored.
        if (context == null || TextUtils.isEmpty(id)) {
            return false;
        }
        DeviceInfo.init(context);
        appId = id;
        initialized = true;
        return true;
    }

    static void setUserId(String id) {
        userId = id;
    }

    public static String getAppId(Context context) {
        return appId;
    }

    public static void report(Context context, String category, String message, Properties properties, boolean warning) {
        if (!initialized || !AnalyticsConfig.isEnabled()) {
            return;
        }
        if (DeviceUtils.isTooLong(category, message, properties)) {
            Logger.warn(TAG, "event too long, dropped: %s", category);
            return;
        }
        // Copies the Properties into a plain map; null properties stay null.
        Map<Object, Object> values = properties == null ? null : new HashMap<Object, Object>(properties);
        // The last flag is the inverse of warning, so a warning event is created with false.
        AnalyticsEvent event = AnalyticsEvent.create(category, message, values, !warning);
        event.setUserId(userId);
        AnalyticsReporter reporter = AnalyticsReporter.getInstance();
        EventUploader.upload(reporter.client, Collections.singletonList(event), new ReportCallback(reporter));
    }
}
