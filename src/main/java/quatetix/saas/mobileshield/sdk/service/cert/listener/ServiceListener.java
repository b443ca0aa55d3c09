/*
 * Extends ServiceCallback with two result hooks: one receives a certificate detail, the other a
 * command message.
 */
package quatetix.saas.mobileshield.sdk.service.cert.listener;

import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.response.model.CertDetail;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;

/**
 * CertServiceImpl 的结果：证书详情，或失败的命令消息
 */
public interface ServiceListener extends ServiceCallback {
    void onCertDetail(CertDetail detail);

    void onResult(CommandMessage message);
}
