package quatetix.saas.mobileshield.sdk.callback;

import quatetix.saas.mobileshield.sdk.cert.data.CertDetailInfo;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;

/**
 * 类描述：TaskCallback
 * 备注：回调函数接口
 */
public interface TaskCallback extends ServiceCallback {
    /**
     * 回调函数
     */
    void onRequest(CommandMessage command);

    /**
     * 回调函数
     */
    void onResult(CertDetailInfo cert);
}
