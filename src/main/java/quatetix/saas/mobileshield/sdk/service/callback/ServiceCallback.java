package quatetix.saas.mobileshield.sdk.service.callback;

/**
 * 服务回调接口
 * 根据业务处理需求，实现相关回调
 */
public interface ServiceCallback {
}
