/*
 * Contract for submitting a certificate request, with results reported through the callback rather
 * than a return value. CertRequestHandler implements it and accepts only a CertQueryRequest paired
 * with a CertCallback.
 */
package quatetix.saas.mobileshield.sdk.cert.handler;

import androidx.annotation.NonNull;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;

public interface CertRequester {

    /**
     * 请求证书
     *
     * @param sdkParam        sdk参数
     * @param request         证书请求
     * @param serviceCallback 回调监听
     */
    void request(@NonNull ChannelConfig sdkParam, @NonNull BaseRequest request, ServiceCallback serviceCallback);

}
