/*
 * Contract for an order posted by the page: its request body, order id, channel, goods type, and a
 * key-value bag of extra parameters.
 */
package cn.valvofen.lib.pay.model;

import java.util.Map;

/**
 * 页面传入的待支付订单
 */
public interface OrderParam {
    String requestBody();

    String getOrderId();

    PayChannel getPayPlatform();

    int getGoodsType();

    void addExtraParameter(String key, Object value);

    Object getExtraParameter(String key);

    Map<String, Object> getExtraParameters();
}
