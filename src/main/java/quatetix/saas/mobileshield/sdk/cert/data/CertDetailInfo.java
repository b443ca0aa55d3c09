/*
 * Holds a certificate's details as plain strings: serial number, issuer, validity start and end,
 * subject and public key, plus signature, signing and encryption certificates and the encrypted
 * private key. Values are stored and returned exactly as given, with no parsing or format checks.
 */
package quatetix.saas.mobileshield.sdk.cert.data;

/**
 * 证书详情
 */
public class CertDetailInfo {

    private String serialNumber; // 证书序列号
    private String issuer; // 证书签发机构
    /**
     * notBefore and notAfter are kept as text, so nothing here compares or validates them as
     * dates.
     */
    private String notBefore; // 证书起始日期
    private String notAfter; // 证书到期日期
    private String subject; // 证书主题名
    private String publicKey;    //公钥
    private String signature;    //签名
    private String signCert;     //签名证书
    private String encCert;      //加密证书
    private String encPrivate;   //加密私钥（数字信封）

    public String getSerialNumber() {
        return serialNumber;
    }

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

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * This field, encCert and encPrivate have getters but no setters, so they stay null unless
     * assigned directly to the fields.
     */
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
