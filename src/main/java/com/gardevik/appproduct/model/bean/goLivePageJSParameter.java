/*
 * Parsed JSON argument for opening a live room. isValid requires a non-empty path and bidCode;
 * title and telephone are not checked.
 */
package com.gardevik.appproduct.model.bean;

import cn.talrolor.lib.util.text.StringUtils;

import lombok.Data;

/**
 * live.goLiveRoom(json)的参数
 */
@Data
public class goLivePageJSParameter {
    private String path;
    private String title;
    private String bidCode;
    private String telephone;

    public boolean isValid() {
        return StringUtils.isNotEmpty(path) && StringUtils.isNotEmpty(bidCode);
    }
}
