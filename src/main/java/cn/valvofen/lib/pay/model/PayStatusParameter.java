/*
 * Contract for a payment status query, reduced to producing its request body.
 */
package cn.valvofen.lib.pay.model;

/**
 * 支付状态查询参数
 */
public interface PayStatusParameter {
    String requestBody();
}
