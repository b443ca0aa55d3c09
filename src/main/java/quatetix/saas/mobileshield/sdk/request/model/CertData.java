package quatetix.saas.mobileshield.sdk.request.model;

import java.io.Serializable;

/**
 * RequestManager2 证书结果数据
 */
public class CertData implements Serializable {
}
