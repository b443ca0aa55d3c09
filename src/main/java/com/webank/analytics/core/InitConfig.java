/*
 * Immutable settings bundle for Analytics.initialize, created only through InitConfigBuilder. The
 * builder takes the three required values in its constructor and optional ones through chained
 * setters; build checks the required ones before copying everything into a new InitConfig.
 */
package com.webank.analytics.core;

import android.text.TextUtils;

public class InitConfig {

    private boolean debug;  //是否开启debug
    private String baseUrl;  //上报基础地址
    private String appId; //appId，必填
    private String openId; //用户openId， 必填
    private String channel; //渠道信息
    private String appName;  //app名称
    private String token;  //token
    private String userId; //用户ID
    /**
     * False unless the builder's setEnabled(true) was called; Analytics.initialize passes it on to
     * AnalyticsConfig.setEnabled.
     */
    private boolean enabled; //是否可用



    private InitConfig(InitConfigBuilder builder) {
        this.enabled = builder.enabled;
        this.debug = builder.debug;
        this.token = builder.token;
        this.userId = builder.userId;
        this.channel = builder.channel;
        this.baseUrl = builder.baseUrl;
        this.appId = builder.appId;
        this.openId = builder.openId;
        // An empty or null app name falls back to the app id, e.g. appId "demo" with no setAppName
        // gives appName "demo".
        this.appName = TextUtils.isEmpty(builder.appName)?builder.appId:builder.appName;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getChannel() {
        return channel;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }


    public static class InitConfigBuilder {

        private boolean debug;  //是否开启debug
        private String baseUrl;  //上报基础地址
        private String appId; //appId，必填
        private String openId; //用户openId， 必填
        private String channel; //渠道信息
        private String appName;  //app名称
        private String token;  //token
        private String userId; //用户ID
        private boolean enabled; //是否打开


        /**
         * Nothing is checked here; empty or null values only fail in build.
         */
        public InitConfigBuilder(String appId, String openId, String baseUrl) {
            this.appId = appId;
            this.openId = openId;
            this.baseUrl = baseUrl;
        }

        public InitConfig build() {
            // Checked in the order appId, baseUrl, openId, so when several are missing the
            // exception names appId; TextUtils.isEmpty treats null and "" alike.
            if (TextUtils.isEmpty(appId)) {
                throw new IllegalArgumentException("appId must not be empty");
            }

            if (TextUtils.isEmpty(baseUrl)) {
                throw new IllegalArgumentException("baseUrl must not be empty");
            }

            if (TextUtils.isEmpty(openId)) {
                throw new IllegalArgumentException("openId must not be empty");
            }

            // Each build returns a new InitConfig, so later setter calls on the builder do not
            // affect configs already built.
            return new InitConfig(this);
        }

        /**
         * Setters return this so calls can be chained before build.
         */
        public InitConfigBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public InitConfigBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public InitConfigBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public InitConfigBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public InitConfigBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public InitConfigBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

    }
}
