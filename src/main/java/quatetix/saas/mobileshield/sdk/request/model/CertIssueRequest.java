/*
 * Request body that CertServiceImpl.generateCert requires before passing it to
 * CertRequester.generateCert.
 */
package quatetix.saas.mobileshield.sdk.request.model;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class CertIssueRequest extends BaseRequest {
    public String token;
    public String businessNo;
    public String csr;
}
