/*
 * Declares eleven certificate lifecycle commands that share one signature: a ChannelConfig and a
 * BaseRequest marked non-null, plus a ServiceCallback that carries no nullness annotation.
 * Implementers choose how each command uses the channel settings and reports through the callback.
 */
package quatetix.saas.mobileshield.sdk.listener;

import androidx.annotation.NonNull;

import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;

/**
 * 证书业务命令（CertRequestDispatcher 实现）
 */
public interface CommandListener {

    void revokeCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void createCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void freezeCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void changeCertSubject(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void unfreezeCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void queryCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    /**
     * The signature has no separate type argument, so anything that selects the type must travel
     * inside the request or the channel configuration.
     */
    void applyCertByType(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void renewCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void resetCertPin(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void downloadCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

    void importCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback executeCp);

}
