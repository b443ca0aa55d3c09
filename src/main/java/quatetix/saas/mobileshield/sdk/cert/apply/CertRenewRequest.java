/*
 * Renewal parameters as public fields. Only delayCertType has a preset value, SIGN_CERT, which
 * callers may overwrite.
 */
package quatetix.saas.mobileshield.sdk.cert.apply;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class CertRenewRequest extends BaseRequest {
    /**
     * 证书类型
     */
    public String certType;
    /**
     * 流水号
     */
    public String cricle;
    /**
     * token码
     */
    public String token;
    /**
     * 延迟吊销证书类型
     */
    public String delayCertType = "SIGN_CERT";
    /**
     * 过期时间
     */
    public String deadline;
}
