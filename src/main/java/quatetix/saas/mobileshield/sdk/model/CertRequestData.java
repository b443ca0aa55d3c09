/*
 * Serializable holder of the common certificate-service request fields: app credentials, key size
 * and algorithm, hosts, action, the nested BaseRequest params, and device details.
 */
package quatetix.saas.mobileshield.sdk.model;

import java.io.Serializable;

/**
 * 证书服务请求数据（SignedResponse.Data），由 CertRequester 填写
 */
public class CertRequestData implements Serializable {
    public String appId;
    public String secret;
    public int keySize;
    public String algorithm;
    public String host;
    public String targetHost;
    public String credential;
    public String serviceType;
    public String action;
    public String packageName;
    public BaseRequest params;
    public String deviceId;
    public String clientInfo;
}
