/*
 * Platform setting for SanWeiSecurity. It adds the SDK's companyID and secretKey to the CA config
 * name and order URLs inherited from AbstractConfiguration, all fixed at construction.
 */
package cn.valvofen.lib.security.sanwei;

import cn.valvofen.lib.security.model.AbstractConfiguration;

/**
 * 三未移动证书 SDK 的配置: SDK 分配给应用的 companyID 与 secretKey
 */
public class SanWeiConfiguration extends AbstractConfiguration {
    private final String companyID;
    private final String secretKey;

    public SanWeiConfiguration(String companyID, String secretKey, String caConfigName) {
        super(caConfigName);
        this.companyID = companyID;
        this.secretKey = secretKey;
    }

    public String getCompanyID() {
        return companyID;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
