/*
 * Today's bid-opening response: groups, each a list of sections. openbidState and openbidTime
 * arrive as strings. The state must therefore be compared as text, and the time parsed before it
 * is used as milliseconds.
 */
package com.gardevik.appproduct.model.bean;

import java.util.List;

import lombok.Data;

/**
 * 我的今日开标 /bidopening/getHomeMyBid, 每个标段一组
 */
@Data
public class OpenBidBean {
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private List<ListBean> list;

        @Data
        public static class ListBean {
            private String bidSectionCode;
            private String bidSectionName;
            /**
             * 0 待开标, 1 开标中, 其他 开标结束
             */
            private String openbidState;
            private String openbidRoom;
            /**
             * 开标时间(毫秒)
             */
            private String openbidTime;
        }
    }
}
