package quatetix.saas.mobileshield.sdk.request.model;

/**
 * RequestManager2 证书应答，data 为空时按失败处理
 */
public class CertResponse {
    public CertData data;
}
