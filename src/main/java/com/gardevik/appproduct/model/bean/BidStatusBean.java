/*
 * Current stage of a live bid opening: one object holding the stage name under bidMenu, the notice
 * flag and the seconds left.
 */
package com.gardevik.appproduct.model.bean;

import lombok.Data;

/**
 * 开标直播环节 /mbocache/getBidNowStatus
 */
@Data
public class BidStatusBean {
    private DataBean data;

    @Data
    public static class DataBean {
        /**
         * true: 环节倒计时; false: 只提示环节
         */
        private boolean notice;
        private BidMenuBean bidMenu;
        /**
         * 剩余秒数
         */
        private long waitingTime;

        @Data
        public static class BidMenuBean {
            private String menuName;
        }
    }
}
