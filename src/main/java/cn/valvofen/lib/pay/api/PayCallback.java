package cn.valvofen.lib.pay.api;

import android.app.Activity;

import cn.valvofen.lib.pay.model.PayParameter;
import cn.valvofen.lib.pay.model.PayQueryResult;

/**
 * 支付结果回调
 */
public interface PayCallback {
    /**
     * 支付结果回调
     *
     * @param payParameter 支付参数
     * @param payResult    支付结果
     * @param resultStr    第三方支付平台返回的字符串
     */
    void onPayResult(PayParameter payParameter, PayQueryResult payResult, String resultStr);

    /**
     * 发起支付所用的Activity, 可能为null
     */
    Activity getActivity();
}
