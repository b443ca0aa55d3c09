/*
 * An empty subclass; its data is entirely what BaseRequest holds.
 */
package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class UnlockCertRequest extends BaseRequest {
}
