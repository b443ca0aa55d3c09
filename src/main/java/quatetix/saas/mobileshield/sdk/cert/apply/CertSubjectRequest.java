/*
 * Holds certificate subject and applicant details as public request fields. It has exactly the
 * same fields as CertCreateRequest except token.
 */
package quatetix.saas.mobileshield.sdk.cert.apply;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * No field is checked here. Strings start null and certValidityPeriod starts at 0 until the caller
 * fills them.
 */
public class CertSubjectRequest extends BaseRequest {

    /**
     * 地区（城市）
     */
    public String L;
    /**
     * 组织（单位）
     */
    public String O;
    /**
     * 组织单位
     */
    public String OU;
    /**
     * 通用名
     */
    public String CN;
    /**
     * 州、省
     */
    public String S;
    /**
     * 国家
     */
    public String C;
    /**
     * 邮箱
     */
    public String E;
    /**
     * 客户名称
     */
    public String companyName;
    /**
     *  证书类型
     */
    public String certType;
    /**
     * 统一信用代码
     */
    public String uniCode;
    /**
     * 客户联系人姓名
     */
    public String ctName;
    /**
     * 客户联系人手机号
     */
    public String ctMobile;
    /**
     * 客户联系人证件号
     */
    public String ctCertificate;
    /**
     * 证书有效期
     */
    public int certValidityPeriod;
    /**
     * 流水号
     */
    public String cricle;
    /**
     * 证书DN
     */
    public String dn;
}
