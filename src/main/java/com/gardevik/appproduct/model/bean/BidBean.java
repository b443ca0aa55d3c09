/*
 * Current bid-opening response: a list of projects with the opening place and time as strings.
 */
package com.gardevik.appproduct.model.bean;

import java.util.List;

import lombok.Data;

/**
 * 正在开标 /openbid/getNowOpenBids
 */
@Data
public class BidBean {
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private String projectName;
        private String bidOpeningAddress;
        private String bidOpeningTime;
    }
}
