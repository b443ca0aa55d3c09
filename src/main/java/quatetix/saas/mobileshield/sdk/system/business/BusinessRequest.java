package quatetix.saas.mobileshield.sdk.system.business;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

/**
 * 业务码请求（CertRequester.sendBusinessCode、RequestManager2.requestCert）
 */
public class BusinessRequest extends BaseRequest {
}
