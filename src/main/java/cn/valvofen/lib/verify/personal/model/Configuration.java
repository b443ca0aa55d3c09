/*
 * Mutable bean read from the verification config, with asymmetric accessors. The URL setters store
 * the path as given, but the matching getters return it already resolved through DomainManager. A
 * value read from a URL getter and passed back to its setter is therefore stored as a resolved
 * URL, not as a path.
 */
package cn.valvofen.lib.verify.personal.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.DomainManager;

/**
 * 个人认证配置(assets/config_verify.json): 认证服务的商户号、终端号、license, 以及各接口的路径.
 * 接口路径在读取时拼上当前的Api域名, 协议路径拼上H5域名.
 */
@Keep
public class Configuration {
    private String memberId;
    private String terminalId;
    private String license;
    private String getBusinessIdUrl;
    private String queryFaceVerifyResultUrl;
    private String queryIdVerifyResultUrl;
    private String serviceProtocolUrl;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * For a stored path p this returns DomainManager.getApiUrl(p), recomputed on each call.
     */
    public String getGetBusinessIdUrl() {
        return DomainManager.getApiUrl(getBusinessIdUrl);
    }

    public void setGetBusinessIdUrl(String getBusinessIdUrl) {
        this.getBusinessIdUrl = getBusinessIdUrl;
    }

    public String getQueryFaceVerifyResultUrl() {
        return DomainManager.getApiUrl(queryFaceVerifyResultUrl);
    }

    public void setQueryFaceVerifyResultUrl(String queryFaceVerifyResultUrl) {
        this.queryFaceVerifyResultUrl = queryFaceVerifyResultUrl;
    }

    public String getQueryIdVerifyResultUrl() {
        return DomainManager.getApiUrl(queryIdVerifyResultUrl);
    }

    public void setQueryIdVerifyResultUrl(String queryIdVerifyResultUrl) {
        this.queryIdVerifyResultUrl = queryIdVerifyResultUrl;
    }

    /**
     * Only this path is resolved against the H5 domain; the other URLs use the API domain.
     */
    public String getServiceProtocolUrl() {
        return DomainManager.getH5Url(serviceProtocolUrl);
    }

    public void setServiceProtocolUrl(String serviceProtocolUrl) {
        this.serviceProtocolUrl = serviceProtocolUrl;
    }

    /**
     * Checks the raw stored paths, not the resolved URLs. terminalId, license and the service
     * protocol path are not required.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(memberId) && StringUtils.isNotEmpty(getBusinessIdUrl)
                && StringUtils.isNotEmpty(queryFaceVerifyResultUrl) && StringUtils.isNotEmpty(queryIdVerifyResultUrl);
    }
}
