/*
 * Adds revocation fields to the common certificate request. All are public strings, and unset ones
 * stay null.
 */
package quatetix.saas.mobileshield.sdk.cert.query;

import quatetix.saas.mobileshield.sdk.model.CertRequestData;

/**
 * RevokeCertHg 请求数据
 */
public class RevokeData extends CertRequestData {
    public String seqNumber;
    public String idNumber;
    public String unitedNo;
    public String osType;
    public String appType;
    public String cardType;
    public String opName;
    public String idType;
}
