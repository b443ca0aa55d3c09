package quatetix.saas.mobileshield.sdk.model;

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
