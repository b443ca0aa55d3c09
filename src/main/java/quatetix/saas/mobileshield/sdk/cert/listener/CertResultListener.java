package quatetix.saas.mobileshield.sdk.cert.listener;

import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.response.CertData;

/**
 * @Description 申请证书结果回调
 */
public interface CertResultListener extends ServiceCallback {
    /**
     * 申请证书结果
     *
     * @param certFields 证书字段
     */
    void onCertLoaded(CertData certFields);

    /**
     * 结果反馈
     *
     * @param commandMessage 命令消息
     */
    void onSuccess(CommandMessage commandMessage);
}
