package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply;

/**
 * 损坏补办证书订单，字段同新办证书订单
 */
public class DamageReplaceRequest extends NewCertRequest {
}
