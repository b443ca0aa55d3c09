/*
 * Command message that also carries a CertDetailInfo for a certificate query. responseCert is null
 * until it is set.
 */
package quatetix.saas.mobileshield.sdk.cert.data;

import quatetix.saas.mobileshield.sdk.model.CommandMessage;

public class CertQueryResponse extends CommandMessage {
    private CertDetailInfo responseCert;

    public CertDetailInfo getResponseCert() {
        return responseCert;
    }

    public void setResponseCert(CertDetailInfo responseCert) {
        this.responseCert = responseCert;
    }
}
