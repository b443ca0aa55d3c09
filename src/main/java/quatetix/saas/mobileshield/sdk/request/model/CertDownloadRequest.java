/*
 * Request body for certificate download; CertServiceImpl.updateCert accepts only this type and
 * hands it to CertRequester.updateCert.
 */
package quatetix.saas.mobileshield.sdk.request.model;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class CertDownloadRequest extends BaseRequest {
    public String token;//当前用户AuthToken
    public String businessNo;//业务申请流水号
    public String caProvider;//CA认证商
    public String bussinessCode;//业务流水号
    public String time;//请求发送时间
    public String csr;//证书请求
}
