/*
 * Adds the strings envSn and ext1 to ext3 to the base request. They can only be set, since there
 * are no getters, and nothing in this class reads them back.
 */
package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * 通知业务（支付）状态
 */
public class UpdateBusStatusRequest extends BaseRequest {
    private String envSn;
    private String ext1;
    private String ext2;
    private String ext3;

    public void setEnvSn(String envSn) {
        this.envSn = envSn;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }
}
