/*
 * Certificate query parameters as public String fields. CertRequestHandler accepts only this
 * request type and forwards it as is. All fields start null, and nothing here validates them.
 */
package quatetix.saas.mobileshield.sdk.cert.query;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class CertQueryRequest extends BaseRequest {
    /**
     * 证书业务类型
     */
    public String cardType;
    /**
     * 受理工号
     */
    public String opName;
    /**
     * 客户端类型
     */
    public String clientType;
    /**
     * 受理ID
     */
    public String seqNumber;
    /**
     * 应用类型
     */
    public String appType;
    /**
     * 统管ID
     */
    public String unitedNo;
    /**
     * 证件类型
     */
    public String idType;
    /**
     * 证件号码
     */
    public String idNumber;
}
