package cn.valvofen.lib.security.sanwei;

/**
 * Each call builds a new service bound to the given app key and secret; nothing is cached or
 * shared between callers.
 */
public class SanweiServiceFactory {
    /**
     * 创建三未证书服务
     */
    public static SecurityService createService(String serviceName, String appKey, String appSecret) {
        return new SanweiCertService(appKey, appSecret);
    }
}
