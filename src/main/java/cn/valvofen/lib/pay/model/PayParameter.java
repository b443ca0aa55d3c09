/*
 * Contract for the parameters handed to a channel's pay processor: identifiers, goods type, extra
 * parameters and the target channel.
 */
package cn.valvofen.lib.pay.model;

import java.util.Map;

/**
 * 调起第三方支付所需的参数
 */
public interface PayParameter {
    String getPayId();

    String getTradeNo();

    String getOrderId();

    /**
     * 商品类型: 0 CA证书, 1 印章, 2 保函
     */
    int getGoodsType();

    void addExtraParameters(Map<String, Object> extraParameters);

    /**
     * In the implementations shown, returns null when no value is stored under the key.
     */
    Object getExtraParameter(String key);

    PayChannel getPayPlatform();
}
