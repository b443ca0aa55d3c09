/*
 * Lazily created singleton that owns the HttpClient for uploads, configured once from
 * AnalyticsConfig when first requested.
 */
package com.webank.analytics.core;

import com.webank.mbank.http.HttpClient;
import com.webank.mbank.http.LoggingInterceptor;

public class AnalyticsReporter {
    /**
     * 单例实例
     */
    private static volatile AnalyticsReporter instance;

    /**
     * 获取单例
     */
    public static AnalyticsReporter getInstance() {
        // Double-checked locking; the volatile field makes other threads see a fully built
        // instance.
        if (instance == null) {
            //double check method
            synchronized (AnalyticsReporter.class) {
                if (instance == null) {
                    instance = new AnalyticsReporter();
                }
            }
        }
        return instance;
    }


    HttpClient client = new HttpClient();

    /**
     * 初始化网络请求配置
     */
    private AnalyticsReporter() {
        // Debug flag and base URL are read only here, so AnalyticsConfig must be set before the
        // first getInstance; later changes never reach this client. In debug mode bodies are
        // logged through Logger.debug.
        client.config()
                .timeout(14L, 14L, 14L)
                .log(AnalyticsConfig.isDebugEnabled() ? LoggingInterceptor.Level.BODY : LoggingInterceptor.Level.NONE, new LoggingInterceptor.Logger() {
                    @Override
                    public final void log(String s) {
                        Logger.debug("ReportWBAEvents", s);
                    }
                })
                .baseUrl(AnalyticsConfig.getBaseUrl());
    }
}
