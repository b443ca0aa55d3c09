/*
 * Adds one write-only field, envSn, to the base request; nothing here reads it.
 */
package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * 领取证书
 */
public class ObtainCertRequest extends BaseRequest {
    private String envSn;

    public void setEnvSn(String envSn) {
        this.envSn = envSn;
    }
}
