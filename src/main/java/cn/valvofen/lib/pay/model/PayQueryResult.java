/*
 * Contract for a payment outcome: a success flag, a message, the order id and the goods type.
 */
package cn.valvofen.lib.pay.model;

/**
 * 第三方支付返回的结果
 */
public interface PayQueryResult {
    boolean isSuccess();

    String getMessage();

    String getOrderId();

    int getGoodsType();
}
