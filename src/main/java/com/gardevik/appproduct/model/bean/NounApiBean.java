/*
 * Home app list response: a status code and a flat list of app entries.
 */
package com.gardevik.appproduct.model.bean;

import java.util.List;

import lombok.Data;

/**
 * 首页应用列表(appType 0)
 */
@Data
public class NounApiBean {
    private int code;
    private List<AppDataBean> data;
}
