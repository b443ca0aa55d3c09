package cn.valvofen.lib.security.sanwei;

/**
 * Each call builds a new service bound to the given app key and secret; nothing is cached or
 * shared between callers.
 */
public class SanweiServiceFactory {
    /**
     * 创建三未证书服务: CA 10001 (SDK 以 CA 用户ID 前缀 10001 区分) 走 token/dn 申请, 其余 (10002) 走订单与密码卡
     */
    public static SecurityService createService(String serviceName, String appKey, String appSecret) {
        if ("10001".equals(serviceName)) {
            return new SanweiCertService2(appKey, appSecret);
        }
        return new SanweiCertService(appKey, appSecret);
    }
}
