/*
 * Request carrying only a certificate type string, certType.
 */
package quatetix.saas.mobileshield.sdk.cert.apply;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class CertTypeRequest extends BaseRequest {
    /**
     * 证书类型
     */
    public String certType;
}
