/*
 * Network and storage contract for certificate requests. readEntry and saveEntry read and write
 * keyed string values (saveEntry returns a boolean). The post methods send a body to a URL, the
 * authorized one adding a token and card token, and they report through a MessageListener. The
 * certificate methods report through a ServiceCallback. Several methods declare Exception, so
 * their callers must handle both a thrown exception and the callback.
 */
package quatetix.saas.mobileshield.sdk.request2;

import quatetix.saas.mobileshield.sdk.callbacks.MessageListener;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.request.model.AuthorizedRequest;
import quatetix.saas.mobileshield.sdk.request.model.ServiceRequest;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;
import quatetix.saas.mobileshield.sdk.system.business.BusinessRequest;

public interface RequestApi {

    String readEntry(String deviceId, String tag);

    void postRequest(String url, ServiceRequest serviceRequest, MessageListener successListener) throws Exception;

    void postAuthorizedRequest(String url, AuthorizedRequest serviceRequest, String token, String cardToken,
                               MessageListener successListener) throws Exception;

    void applyCert(ChannelConfig channelConfig, BaseRequest baseRequest, ServiceCallback serviceCallback) throws Exception;

    void fetchCert(ServiceCallback serviceCallback);

    void requestCert(BusinessRequest businessRequest, ServiceCallback serviceCallback);

    boolean saveEntry(String channelId, String key, String value);

    void renewCert(ChannelConfig channelConfig, BaseRequest baseRequest, ServiceCallback serviceCallback) throws Exception;

    void updateCert(ChannelConfig channelConfig, BaseRequest baseRequest, ServiceCallback serviceCallback) throws Exception;

    void reissueCert(ChannelConfig channelConfig, BaseRequest baseRequest, ServiceCallback serviceCallback) throws Exception;
}
