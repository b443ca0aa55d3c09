/*
 * Paged trade-notice response: data holds the total count and one page of items. Two fields are
 * typed Object, so they accept whatever JSON value arrives. The other fields, publishTime
 * included, are strings.
 */
package com.gardevik.appproduct.model.bean;

import java.util.List;

import lombok.Data;

/**
 * 交易信息 /tender/getTenderMessage, data为分页结果
 */
@Data
public class DealBean {
    private DataBeanX data;

    @Data
    public static class DataBeanX {
        private int total;
        private List<DataBean> data;

        @Data
        public static class DataBean {
            private String dataId;
            private String dataTitle;
            private String dataType;
            private Object dataItemType;
            private String projectId;
            private String projectCode;
            private Object publishPlatform;
            private String publishTime;
            private String tenderTypeName;
            private String noticeType;
        }
    }
}
