/*
 * Plain serializable result fields. success defaults to false and every string to null until a
 * reply fills them.
 */
package quatetix.saas.mobileshield.sdk.request.model;

import java.io.Serializable;

/**
 * RequestManager2 证书结果数据：签名证书、加密证书、加密私钥（数字信封）及证书字段，随机数，成功标志
 */
public class CertData implements Serializable {
    public String signCert;
    public String encCert;
    public String encPrivate;
    public String serialNumber;
    public String issuer;
    public String subject;
    public String notBefore;
    public String notAfter;
    public String publicKey;
    public String randomB;
    public boolean success;
}
