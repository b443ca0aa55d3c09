package cn.valvofen.lib.pay.api;

import cn.valvofen.lib.pay.model.PayParameter;

/**
 * 根据不同类型第三方平台实现不同的支付动作
 */
public interface PayProcessor {
    /**
     * 支付动作
     *
     * @param payParameter 支付接口所需要的参数
     * @param callback     支付回调
     */
    void pay(PayParameter payParameter, PayCallback callback);

    /**
     * 当前是否为异步支付
     */
    boolean isAsync();
}
