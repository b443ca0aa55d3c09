/*
 * Base platform setting that keeps the CA config file name and builds the certificate-order
 * endpoint URLs. Each URL getter resolves a fixed /caorder path through DomainManager's API domain
 * on every call, rather than storing a URL.
 */
package cn.valvofen.lib.security.model;

import cn.talrolor.lib.util.utils.DomainManager;

/**
 * 证书服务的服务端地址与 CA 配置档名称
 */
public abstract class AbstractConfiguration implements PlatformSetting {
    private final String caConfigName;

    protected AbstractConfiguration(String caConfigName) {
        this.caConfigName = caConfigName;
    }

    /**
     * CA 配置档(ConfigManager 下载的配置文件)
     */
    public String getCaConfigName() {
        return caConfigName;
    }

    /**
     * Like the other URL getters below, this is recomputed on each call from the fixed path.
     */
    public String getCaTokenUrl() {
        return DomainManager.getApiUrl("/caorder/getCAToken");
    }

    public String getSetUserCAPinUrl() {
        return DomainManager.getApiUrl("/caorder/setUserCAPin");
    }

    public String getNotifyCreateCAUrl() {
        return DomainManager.getApiUrl("/caorder/notifyCreateCA");
    }

    public String getNotifyUpdateCADateUrl() {
        return DomainManager.getApiUrl("/caorder/notifyUpdateCAExpireDate");
    }

    public String getNotifyCreateOrderUrl() {
        return DomainManager.getApiUrl("/caorder/notifyCreateOrder");
    }
}
