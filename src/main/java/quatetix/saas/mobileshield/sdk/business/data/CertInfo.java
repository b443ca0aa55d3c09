package quatetix.saas.mobileshield.sdk.business.data;

/**
 * 证书信息类
 */
public class CertInfo {

    /**
     * All fields stay null until set, and no setter checks the format of its value.
     */
    private String subject;
    private String issuer;
    /**
     * Stored as a String, not a number, so callers must parse it before comparing or calculating
     * with key lengths.
     */
    private String keyLength;
    private String keyId;
    private String algorithm;
    private String content;
    /**
     * Kept as an ordinary String for the life of this object. Nothing in this class clears or
     * overwrites it apart from its setter.
     */
    private String sessionKey;

    /**
     * 获取证书使用者
     * @return subject
     */
    public String getSubject() {
        return subject;
    }


    /**
     * 设置证书使用者
     * @param subject 证书使用者
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * 获取证书颁发者
     * @return issuer
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * 设置证书颁发者
     * @param issuer 证书颁发者
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * 获取证书的秘钥长度
     * @return keyLength
     */
    public String getKeyLength() {
        return keyLength;
    }

    /**
     * 设置证书秘钥长度
     * @param keyLength 证书秘钥长度
     */
    public void setKeyLength(String keyLength) {
        this.keyLength = keyLength;
    }

    /**
     * 获取秘钥ID
     * @return keyId
     */
    public String getKeyId() {
        return keyId;
    }

    /**
     * 设置秘钥ID
     * @param keyId 秘钥ID
     */
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    /**
     * 获取证书算法
     * @return algorithm
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * 设置证书算法
     * @param algorithm 证书算法
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * 获取证书内容
     * @return content
     */
    public String getContent() {
        return content;
    }

    /**
     * 设置证书内容
     * @param content 证书内容
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 获取会话秘钥
     * @return sessionKey
     */
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * 设置会话秘钥
     * @param sessionKey 会话秘钥
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
