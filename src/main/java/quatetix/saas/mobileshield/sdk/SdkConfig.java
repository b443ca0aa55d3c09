package quatetix.saas.mobileshield.sdk;

/**
 * 运行时服务地址配置，优先于资源中的配置
 */
public class SdkConfig {

    /** 业务服务地址，null 时读取资源 business_ip */
    public static String host;

    /** 业务服务端口，大于 0 时生效，否则读取资源 business_port */
    public static int port;

    /** 信息服务地址，null 时读取资源 */
    public static String postUrl;
}
