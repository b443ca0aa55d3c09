/*
 * Mutable bean holding the fields of a WeChat PayReq plus an order id and goods type, all filled
 * through setters. WechatPayHandler copies its seven request fields into a PayReq one by one. As a
 * PayParameter it reports prepayId as its pay id, null as its trade number and WECHAT as its
 * channel, and it keeps extra parameters in its own map.
 */
package cn.valvofen.lib.pay.wechatpay;

import android.support.annotation.Keep;

import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.pay.model.PayParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信支付参数: 下单接口返回的data.wechatPayResult, 即微信PayReq的各字段
 */
@Keep
public class WeChatPayParameter implements PayParameter {
    private String appId;
    private String partnerId;
    private String prepayId;
    /**
     * Holds the PayReq package value; the field is named this way because package is a Java
     * keyword.
     */
    private String packageValue;
    private String nonceStr;
    private String timeStamp;
    private String sign;
    private String orderId;
    private int goodsType;
    private final Map<String, Object> extraParameters = new HashMap<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Order id and goods type have setters here but are read only through the PayParameter getters
     * further down.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    @Override
    public String getPayId() {
        // The prepay id also serves as the pay id, so this is null until setPrepayId is called.
        return prepayId;
    }

    @Override
    public String getTradeNo() {
        return null;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public int getGoodsType() {
        return goodsType;
    }

    @Override
    public void addExtraParameters(Map<String, Object> extraParameters) {
        // Entries are merged, and a later value replaces an earlier one under the same key.
        this.extraParameters.putAll(extraParameters);
    }

    @Override
    public Object getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    @Override
    public PayChannel getPayPlatform() {
        return PayChannel.WECHAT;
    }

    @Override
    public String toString() {
        // Sign, nonce and the other request fields are left out of the string that
        // WechatPayHandler logs.
        return "WeChatPayParameter{orderId='" + orderId + "', goodsType=" + goodsType + ", prepayId='" + prepayId + "'}";
    }
}
