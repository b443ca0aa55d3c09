/*
 * Carousel response: a list of items with id, title and image path; Lombok supplies accessors.
 */
package com.gardevik.appproduct.model.bean;

import java.util.List;

import lombok.Data;

/**
 * 首页轮播图 /complex/getNewsCarousels
 */
@Data
public class BannerBean {
    private List<DataBean> data;

    @Data
    public static class DataBean {
        private String dataId;
        private String dataTitle;
        private String imagePath;
    }
}
