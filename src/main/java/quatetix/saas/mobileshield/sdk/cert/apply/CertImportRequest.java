/*
 * Import request that carries one certificate package string, cert.
 */
package quatetix.saas.mobileshield.sdk.cert.apply;

import quatetix.saas.mobileshield.sdk.model.BaseRequest;

public class CertImportRequest extends BaseRequest {

    /**
     * 证书包串
     */
    public String cert;
}
