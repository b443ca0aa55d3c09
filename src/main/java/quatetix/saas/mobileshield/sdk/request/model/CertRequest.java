/*
 * Adds a certificate DN and an extended expiry time to the base request.
 */
package quatetix.saas.mobileshield.sdk.request.model;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * RequestManager2 证书请求
 */
public class CertRequest extends BaseRequest {
    public String dn;//证书DN
    public String deadline;//延期后的到期时间（毫秒）
}
