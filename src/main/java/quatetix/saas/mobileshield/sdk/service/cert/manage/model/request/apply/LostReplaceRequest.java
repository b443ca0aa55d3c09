package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class LostReplaceRequest extends BaseRequest {
}
