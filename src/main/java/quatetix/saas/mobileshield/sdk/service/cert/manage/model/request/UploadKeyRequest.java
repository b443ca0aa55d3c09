/*
 * Adds the write-only strings envSn and envSnCode to the base request. Each setter stores its
 * argument unchanged.
 */
package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * 上传公钥
 */
public class UploadKeyRequest extends BaseRequest {
    private String envSn;
    private String envSnCode;

    public void setEnvSn(String envSn) {
        this.envSn = envSn;
    }

    public void setEnvSnCode(String envSnCode) {
        this.envSnCode = envSnCode;
    }
}
