/*
 * Immutable pair linking an app name to its Umeng statistics event type, both fixed at
 * construction.
 */
package com.gardevik.appproduct.model.bean;

/**
 * 应用名与友盟统计事件的对应
 */
public class UmengBean {
    private final String app_name;
    private final String umeng_type;

    public UmengBean(String app_name, String umeng_type) {
        this.app_name = app_name;
        this.umeng_type = umeng_type;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getUmeng_type() {
        return umeng_type;
    }
}
