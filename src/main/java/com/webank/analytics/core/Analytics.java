/*
 * Entry point that copies an InitConfig into the shared static settings of DeviceInfo,
 * EventSender, AnalyticsConfig and Logger, then starts EventSender. report and reportWarning
 * forward events to EventSender.report, so initialize has to run first.
 */
package com.webank.analytics.core;

import android.content.Context;

import java.util.Properties;

/**
 * 上报
 */
public class Analytics {

    /**
     * 初始化sdk
     */
    public static boolean initialize(Context context, InitConfig initConfig) {
        DeviceInfo.setServerUrl(initConfig.getToken());
        DeviceInfo.setAppId(initConfig.getChannel());
        DeviceInfo.setOpenId(initConfig.getOpenId());
        EventSender.setUserId(initConfig.getUserId());
        AnalyticsConfig.setBaseUrl(initConfig.getBaseUrl());
        AnalyticsConfig.setEnabled(initConfig.isEnabled());
        AnalyticsConfig.setDebugEnabled(initConfig.isDebug());
        // Levels follow android.util.Log priorities: 3 is DEBUG, so debug builds log debug and
        // above; 7 is ASSERT, so otherwise only wtf messages pass.
        Logger.setLevel(initConfig.isDebug() ? 3 : 7);

        return EventSender.initialize(context, initConfig.getAppId(), initConfig.getAppName());
    }


    public static void reportWarning(Context context, String message, Properties mdy) {
        // Warnings go out under the fixed category "IMSWarn" with the last flag true, while report
        // passes false.
        EventSender.report(context, "IMSWarn", message, mdy, true);

    }

    /**
     * 上报
     */
    public static void report(Context context, String category, String message, Properties parameters) {
        EventSender.report(context, category, message, parameters, false);
    }
}
