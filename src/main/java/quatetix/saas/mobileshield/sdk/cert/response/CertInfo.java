/*
 * Plain holder for the certificate fields delivered to CertCallback.onCertLoaded: serial number,
 * issuer, validity start and end, subject and public key. All are kept as unparsed strings.
 */
package quatetix.saas.mobileshield.sdk.cert.response;

public class CertInfo {
    /**
     * These are the same six fields as the first six of CertDetailInfo, but here every one of them
     * has both a getter and a setter.
     */
    private String serialNumber;
    private String issuer;
    private String notBefore;
    private String notAfter;
    private String subject;
    private String publicKey;

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The parameter is named serialNumbers but holds a single value, which is stored as given.
     */
    public void setSerialNumber(String serialNumbers) {
        this.serialNumber = serialNumbers;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

}
