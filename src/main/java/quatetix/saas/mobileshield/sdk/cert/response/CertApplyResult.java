/*
 * Command message carrying a CertInfo. CertRequestHandler reads it from CertResult.applyResult and
 * passes its responseCert to onCertLoaded.
 */
package quatetix.saas.mobileshield.sdk.cert.response;

import quatetix.saas.mobileshield.sdk.model.CommandMessage;

public class CertApplyResult extends CommandMessage {
    private CertInfo responseCert;

    public CertInfo getResponseCert() {
        return responseCert;
    }

    public void setResponseCert(CertInfo responseCert) {
        this.responseCert = responseCert;
    }
}
