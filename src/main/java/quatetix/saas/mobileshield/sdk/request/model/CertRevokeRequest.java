/*
 * Request body that CertServiceImpl.revokeCert requires, carrying the revocation reason alongside
 * provider, business code and token.
 */
package quatetix.saas.mobileshield.sdk.request.model;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class CertRevokeRequest extends BaseRequest {
    public String caProvider;//CA认证商
    public String bussinessCode;//业务流水号
    public String reason;//证书注销原因
    public String token;//当前用户AuthToken
}
