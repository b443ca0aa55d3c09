/*
 * Paged notice response for the home scroller: a total count plus a page of items holding only an
 * id and a title.
 */
package com.gardevik.appproduct.model.bean;

import java.util.List;

import lombok.Data;

/**
 * 首页通知公告 /complex/getNoticeCarousels, data为分页结果
 */
@Data
public class MarqueeBean {
    private DataBeanX data;

    @Data
    public static class DataBeanX {
        private int total;
        private List<DataBean> data;

        @Data
        public static class DataBean {
            private String dataId;
            private String dataTitle;
        }
    }
}
