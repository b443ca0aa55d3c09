package quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply;

/**
 * 更新证书订单，字段同新办证书订单
 */
public class UpdateCertRequest extends NewCertRequest {
}
