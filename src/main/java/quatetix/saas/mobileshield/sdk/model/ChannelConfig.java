package quatetix.saas.mobileshield.sdk.model;

/**
 * 通道参数。调用方（SanweiCertService、BusinessModelFactory）填写：host 为 CA 用户ID，userId 为密钥类型
 * （"SM2" 或 RSA），deviceId 为 PIN，所以 CertRequester 的 credential = SM3(PIN + CA 用户ID)，与注册密钥时的 PIN 摘要相同
 */
public class ChannelConfig {

    /**
     * 服务 host
     */
    public String host;

    /**
     * 用户ID
     */
    public String userId;

    /**
     * 设备标识码
     */
    public String deviceId;

    /**
     * 用户密码
     */
    public String secret;

    /**
     * 应用ID
     */
    public String appId;

    /**
     * 密钥位数
     */
    public int keySize = 256;

}
