/*
 * Certificate lifecycle operations: issue and generation; renewal, update, delay and user-info
 * change; revocation in two forms; a legality check; business codes; and random numbers. Every
 * method takes the channel configuration, a BaseRequest and a callback, and returns nothing.
 * Results therefore reach the caller through the callback, and unlike RequestApi, no method here
 * declares a checked exception.
 */
package quatetix.saas.mobileshield.sdk.service;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;

/**
 * 证书服务（CertServiceImpl 实现）
 */
public interface CertService {
    void issueCert(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void generateCert(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void renewCert(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void updateCert(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void delayCert(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void updateCertUserInfo(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void revokeCert(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void revokeCertHg(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void checkCertLegal(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void sendBusinessCode(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);

    void requestRandom(ChannelConfig channelConfig, BaseRequest request, ServiceCallback callback);
}
