/*
 * Query result for a browser payment that carries only the order id and goods type. isSuccess is
 * fixed at false and the message is empty, so whether the order was paid must come from an order
 * status query.
 */
package cn.valvofen.lib.pay.browser;

import cn.valvofen.lib.pay.model.PayQueryResult;

/**
 * 浏览器支付结果: 浏览器不回传结果, 是否支付由订单查询决定
 */
public class BrowserPayResult implements PayQueryResult {
    private final String orderId;
    private final int goodsType;

    public BrowserPayResult(String orderId, int goodsType) {
        this.orderId = orderId;
        this.goodsType = goodsType;
    }

    @Override
    public boolean isSuccess() {
        // Always false, whatever the order, because the browser sends nothing back to the app.
        return false;
    }

    @Override
    public String getMessage() {
        return "";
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
    public String toString() {
        return "BrowserPayResult{orderId='" + orderId + "', goodsType=" + goodsType + "}";
    }
}
