/*
 * Renewal request fields: CA provider, business code, certificate request and the current user's
 * auth token.
 */
package quatetix.saas.mobileshield.sdk.request.model;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class CertRenewRequest extends BaseRequest {
    public String caProvider;//CA认证商
    public String bussinessCode;//业务流水号
    public String csr;
    public String token;//当前用户AuthToken
}
