/*
 * Mutable bean holding the address, type and id of a page to open, filled field by field;
 * PageJSMethod serializes it to JSON for the page.
 */
package cn.talrolor.lib.webview.core.model;

import android.support.annotation.Keep;

/**
 * 新页面参数: 地址, 以及页面的类型和标识
 */
@Keep
public class NewPageParameter {
    private String url;
    private String type;
    private String id;

    public NewPageParameter() {
    }

    /**
     * Sets only the url; type and id stay null until their setters are called.
     */
    public NewPageParameter(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
