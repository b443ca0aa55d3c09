/*
 * Static holder for the adapter provider that payment code calls. It is null until setPayDelegate
 * runs, which PayModule does at startup.
 */
package cn.valvofen.lib.pay;

import cn.valvofen.lib.pay.api.PayAdapterProvider;

/**
 * 支付适配器持有类，负责注册和持有支付适配器提供者
 */
public class PaySessionHolder {
    private static PayAdapterProvider payDelegate;

    /**
     * 获取支付适配器提供者
     *
     * @return 支付适配器提供者
     */
    public static PayAdapterProvider getPayDelegate() {
        return payDelegate;
    }

    /**
     * 设置支付适配器提供者
     *
     * @param pay 支付适配器提供者
     */
    public static void setPayDelegate(PayAdapterProvider pay) {
        payDelegate = pay;
    }
}
