package quatetix.saas.mobileshield.sdk.request.model;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * RequestManager2 证书请求
 */
public class CertRequest extends BaseRequest {
}
