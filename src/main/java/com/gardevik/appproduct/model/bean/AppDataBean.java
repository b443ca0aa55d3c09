/*
 * Lombok @Data generates accessors, equals, hashCode and toString for one app entry. Most fields
 * mirror the server item.
 */
package com.gardevik.appproduct.model.bean;

import lombok.Data;

/**
 * 应用: /usermoreapp/getAppList 返回的一项; 保存时整项回传, 故保留服务端的全部字段
 */
@Data
public class AppDataBean {
    private String id;
    private String appName;
    private String appCode;
    private String imgUrl;
    private String uiRouteUrl;
    private String groupName;
    private int sort;
    /**
     * 是否登录后才能进入
     */
    private boolean loginSeeApp;
    /**
     * 是否显示红点(本地)
     */
    private boolean msgShow;
}
