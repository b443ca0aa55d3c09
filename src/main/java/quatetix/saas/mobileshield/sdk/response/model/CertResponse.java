/*
 * Extends CommandMessage with the returned certificate; CertServiceImpl reads getResponseCert and
 * forwards it to the listener as a success result.
 */
package quatetix.saas.mobileshield.sdk.response.model;

import quatetix.saas.mobileshield.sdk.model.CommandMessage;

public class CertResponse extends CommandMessage {
    private CertDetail responseCert;

    public CertDetail getResponseCert() {
        return responseCert;
    }

    public void setResponseCert(CertDetail responseCert) {
        this.responseCert = responseCert;
    }
}
