/*
 * Grouped app response: a status code and groups, each a title with its app entries.
 */
package com.gardevik.appproduct.model.bean;

import java.util.List;

import lombok.Data;

/**
 * 更多应用, 按分组(appType 1)
 */
@Data
public class ApplicationBean {
    private int code;
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private String title;
        private List<AppDataBean> list;
    }
}
