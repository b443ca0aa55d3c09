package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply;

/**
 * 遗失补办证书订单，字段同新办证书订单
 */
public class LostReplaceRequest extends NewCertRequest {
}
