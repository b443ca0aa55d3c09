/*
 * Result of a WeChat payment for one order. Order id and goods type are fixed at construction,
 * while success, error message and prepay id are set afterwards. Until they are set, success is
 * false and the message is null.
 */
package cn.valvofen.lib.pay.wechatpay;

import cn.valvofen.lib.pay.model.PayQueryResult;

/**
 * 微信支付结果(WXPayEntryActivity)
 */
public class WeChatPayResult implements PayQueryResult {
    private final String orderId;
    private final int goodsType;
    private boolean success;
    private String errorMessage;
    private String prepayId;

    public WeChatPayResult(String orderId, int goodsType) {
        this.orderId = orderId;
        this.goodsType = goodsType;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    @Override
    public String getMessage() {
        // Returns the same field as getErrorMessage.
        return errorMessage;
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
        // Includes every field, for logging.
        return "WeChatPayResult{orderId='" + orderId + "', goodsType=" + goodsType + ", success=" + success
                + ", errorMessage='" + errorMessage + "', prepayId='" + prepayId + "'}";
    }
}
