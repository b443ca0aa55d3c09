/*
 * Holds the certificate data from a certificate call, which CertServiceImpl passes to
 * ServiceListener.onCertDetail on success. Every field is a plain string, so the validity dates,
 * serial number and keys come as text and are never parsed here.
 */
package quatetix.saas.mobileshield.sdk.response.model;

public class CertDetail {
    private String subject;
    private String issuer;
    private String serialNumber;
    private String notBefore;
    private String notAfter;
    private String  publicKey;
    /**
     * signCert, encCert and encPrivate have getters but no setters, so this class offers no way to
     * fill them; they stay null unless the private fields are written by other means.
     */
    private String signCert;
    private String encCert;
    private String encPrivate;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getSignCert() {
        return signCert;
    }

    public String getEncCert() {
        return encCert;
    }

    public String getEncPrivate() {
        return encPrivate;
    }
}
