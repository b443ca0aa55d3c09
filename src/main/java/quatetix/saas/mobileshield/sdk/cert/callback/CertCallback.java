/*
 * Listener for certificate results. CertRequestHandler calls onCertLoaded with the certificate
 * fields on success and onError with a CommandMessage on failure, on its handler's thread.
 */
package quatetix.saas.mobileshield.sdk.cert.callback;

import quatetix.saas.mobileshield.sdk.cert.response.CertInfo;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;

public interface CertCallback extends ServiceCallback {

    /**
     * 回调证书字段
     *
     * @param certFields 证书字段
     */
    void onCertLoaded(CertInfo certFields);

    /**
     * 回调业务错误
     *
     * @param commandMessage 命令消息
     */
    void onError(CommandMessage commandMessage);
}
