/*
 * Exposes the payment result retry interval in seconds, returning the constant
 * ConfigConstants.DEFAULT_SCALE as is.
 */
package cn.valvofen.lib.pay.config;

/**
 * 支付相关的配置值
 */
public class PayConfigFetcher {

    /**
     * @return 支付结果查询重试的间隔, 单位秒
     */
    public static float getRetryInterval() {
        return ConfigConstants.DEFAULT_SCALE;
    }
}
