/*
 * Describes an order to pay for: the order id, the goods type, a numeric pay type from which the
 * pay channel is derived, and the extra values that back-letter orders need.
 * BSPayAdapter.parseGoodsParameter builds it from JSON, and requestBody turns it back into a JSON
 * request body.
 */
package cn.valvofen.lib.pay.valvofen;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.utils.JsonUtils;
import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.pay.model.OrderParam;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付商品参数
 */
@Keep
public class BSPayGoodsParameter implements OrderParam {
    /**
     * Goods types matched by BSPayAdapter's switches; CA is 0, which is also what a missing
     * goodsType parses to.
     */
    public static final int GOODS_TYPE_CA = 0;
    public static final int GOODS_TYPE_STAMP = 1;
    public static final int GOODS_TYPE_BACK_LETTER = 2;
    /**
     * 支付方式
     */
    private int payType;
    private String orderId;
    private int goodsType;
    private final Map<String, Object> extraParameters;

    public BSPayGoodsParameter() {
        extraParameters = new HashMap<String, Object>();
    }

    public BSPayGoodsParameter(int payType, String orderId, int goodsType) {
        extraParameters = new HashMap<String, Object>();
        this.payType = payType;
        this.orderId = orderId;
        this.goodsType = goodsType;
    }

    @Override
    public String requestBody() {
        Map<String, Object> req = new HashMap<>();
        req.put("orderId", orderId);
        // For the browser channel the pay type sent depends on goods type: CA sends 3, stamp sends
        // 4 and other types send the stored payType. Every other channel sends the stored payType
        // unchanged.
        if (getPayPlatform() == PayChannel.BROWSER) {
            switch (goodsType) {
                case GOODS_TYPE_CA:
                    req.put("payType", 3);
                    break;
                case GOODS_TYPE_STAMP:
                    req.put("payType", 4);
                    break;
                default:
                    req.put("payType", payType);
                    break;
            }
        } else {
            req.put("payType", payType);
        }
        // Back-letter bodies also carry thirdpartType and thirdpartId from the extras, so they
        // hold four keys instead of two.
        if (goodsType == GOODS_TYPE_BACK_LETTER) {
            req.put("thirdpartType", getExtraParameter("thirdpartType"));
            req.put("thirdpartId", getExtraParameter("thirdpartId"));
        }
        return JsonUtils.toJsonString(req);
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public PayChannel getPayPlatform() {
        // The channel is derived from payType on every call, so setPayType also changes the
        // channel and the body requestBody builds.
        return PayChannel.fromValue(payType);
    }

    @Override
    public int getGoodsType() {
        return goodsType;
    }

    @Override
    public void addExtraParameter(String key, Object value) {
        this.extraParameters.put(key, value);
    }

    @Override
    public Object getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    @Override
    public Map<String, Object> getExtraParameters() {
        // Returns the map itself, not a copy, so changes the caller makes show up in this order.
        return extraParameters;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    @Override
    public String toString() {
        return "BSPayGoodsParameter{" +
                "payType=" + payType +
                ", orderId='" + orderId + '\'' +
                ", goodsType=" + goodsType +
                ", extraParameters=" + extraParameters +
                '}';
    }
}
