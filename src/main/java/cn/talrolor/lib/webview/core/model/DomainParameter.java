/*
 * Plain holder for the five hosts used when switching domains: server API, front-end page, image,
 * configuration centre and cookie injection. Each field is read and written through its own
 * accessor with no validation, so any of them may be null or empty until set. @Keep stops code
 * shrinking from removing or renaming the members, and toString lists all five values for logging.
 */
package cn.talrolor.lib.webview.core.model;

import android.support.annotation.Keep;

/**
 * 切换域名功能的域名参数
 */
@Keep
public class DomainParameter {
    /**
     * 服务端域名
     */
    private String apiDomain;

    /**
     * 前端域名
     */
    private String h5Domain;

    /**
     * 图片域名
     */
    private String imageDomain;

    /**
     * 配置中心域名
     */
    private String configDomain;

    /**
     * Cookie 注入域名
     */
    private String cookieDomain;

    public String getApiDomain() {
        return apiDomain;
    }

    public void setApiDomain(String apiDomain) {
        this.apiDomain = apiDomain;
    }

    public String getH5Domain() {
        return h5Domain;
    }

    public void setH5Domain(String h5Domain) {
        this.h5Domain = h5Domain;
    }

    public String getImageDomain() {
        return imageDomain;
    }

    public void setImageDomain(String imageDomain) {
        this.imageDomain = imageDomain;
    }

    public String getConfigDomain() {
        return configDomain;
    }

    public void setConfigDomain(String configDomain) {
        this.configDomain = configDomain;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public void setCookieDomain(String cookieDomain) {
        this.cookieDomain = cookieDomain;
    }

    @Override
    public String toString() {
        // Unset fields are appended as the text null, e.g. an unset h5Domain prints
        // h5Domain='null'.
        return new StringBuffer("DomainParameter{")
            .append("apiDomain='").append(apiDomain).append('\'')
            .append(", h5Domain='").append(h5Domain).append('\'')
            .append(", imageDomain='").append(imageDomain).append('\'')
            .append(", configDomain='").append(configDomain).append('\'')
            .append(", cookieDomain='").append(cookieDomain).append('\'')
            .append('}')
            .toString();
    }
}
