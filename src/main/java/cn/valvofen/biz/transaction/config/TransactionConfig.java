/*
 * Constants for the transaction module: a local config location, server API paths, and timing
 * values. Each path begins with "/" and is relative; ChannelManager resolves CHANNEL_UUID_PATH and
 * CLOSE_CHANNEL_PATH through DomainManager.getApiUrl before posting to them.
 */
package cn.valvofen.biz.transaction.config;

/**
 * CONFIG_PATH ends with CONFIG_FILE_NAME, so if one is renamed the other must be changed to match.
 */
public class TransactionConfig {

    /** 交易通道配置目录 */
    public static final String CONFIG_PATH = "huiqian/common.config";

    /** 交易通道配置文件名称 */
    public static final String CONFIG_FILE_NAME = "common.config";

    /** 上传CA证书 */
    public static final String UPLOAD_CERT_PATH = "/trade/uploadCert";

    /** 获取电子签名信息 */
    public static final String SIGN_INFO_PATH = "/trade/getSignInfo";

    /** 上传电子签名完成结果 */
    public static final String UPLOAD_SIGN_RESULT_PATH = "/trade/uploadSignResult";

    /** 获取交易通道uuid */
    public static final String CHANNEL_UUID_PATH = "/trade/getChannelUuid";

    /** 获取解密信息 */
    public static final String ENCRYPT_INFO_PATH = "/trade/getEncryptInfo";

    /** 上传解密信息 */
    public static final String UPLOAD_DECRYPT_INFO_PATH = "/trade/uploadDecryptInfo";

    /** 关闭当前交易通道 */
    public static final String CLOSE_CHANNEL_PATH = "/trade/closeTradeChannel";

    /** 查询开标时签名信息 */
    public static final String SIGNATURE_INFO_PATH = "/trade/appGetSignatureInfo";

    /** 根据交易hash查询招标信息 */
    public static final String BID_INFO_BY_HASH_PATH = "/appchain/getBidInfoByHash";

    /** 超时时间 */
    public static final int TIMEOUT_SECONDS = 300;

    /** 重试间隔 */
    public static final float RETRY_INTERVAL_SECONDS = 2f;
}
