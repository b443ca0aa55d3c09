/*
 * Immutable item whose title, int image value and type string are set only in the constructor and
 * read through getters.
 */
package com.gardevik.appproduct.model.bean;

/**
 * 我的页面菜单项, 也用于首页的证书/印章卡片; type为菜单的H5地址或卡片类型
 */
public class MineBean {
    private final String title;
    private final int img_url;
    private final String type;

    public MineBean(String title, int img_url, String type) {
        this.title = title;
        this.img_url = img_url;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getImg_url() {
        return img_url;
    }

    public String getType() {
        return type;
    }
}
