package quatetix.saas.mobileshield.sdk.business.entity.data.request;

/**
 * Shared payload fields for the signed messages. keyLen is the only primitive, so an unset value
 * reads as 0, not null.
 */
public class AppRequest {

    // 命令
    public String command;

    //用户名
    public String username;

    // 用户编号
    public String userId;

    // 公司编号
    public String companyId;

    // 序列号
    public String seqNumber;

    // 应用编号
    public String appId;

    // 秘钥类型
    public String keyType;

    // 设备编号
    public String udid;

    // 手机品牌
    public String phoneBrand;

    // 客户设备类型
    public String clientType;

    // 秘钥
    public String secretKey;

    // 秘钥长度
    public int keyLen;
}
