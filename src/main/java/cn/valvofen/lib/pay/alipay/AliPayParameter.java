/*
 * Carries everything needed to start one Alipay payment: the order id and goods type it belongs
 * to, the order string handed to the Alipay SDK, and a map of extra values copied over from the
 * order. BSPayAdapter.parsePayParameter builds instances of it. AliPayPayer reads them, casting
 * the generic PayParameter back to this type to get the order string. The platform it reports is
 * fixed to ALIPAY.
 */
package cn.valvofen.lib.pay.alipay;

import android.support.annotation.Keep;

import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.pay.model.PayParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝支付参数
 */
@Keep
public class AliPayParameter implements PayParameter {
    private String orderId;
    private int goodsType;
    private String orderInfo;
    private String payId;
    private String tradeNo;
    /**
     * Extra values keyed by name, e.g. tradingCenterHost and thirdpartId for back-letter orders;
     * this map is filled only through addExtraParameters.
     */
    private final Map<String, Object> extraParameters;

    public AliPayParameter() {
        extraParameters = new HashMap<String, Object>();
    }

    public AliPayParameter(String orderId, int goodsType, String orderInfo, String tradeNo, String payId) {
        extraParameters = new HashMap<String, Object>();
        this.orderId = orderId;
        this.goodsType = goodsType;
        this.orderInfo = orderInfo;
        this.tradeNo = tradeNo;
        this.payId = payId;
    }

    @Override
    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    @Override
    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * The order string passed unchanged to PayTask.payV2; BSPayAdapter fills it from
     * data.alipayResult of the pay response.
     */
    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    @Override
    public int getGoodsType() {
        return goodsType;
    }

    @Override
    public void addExtraParameters(Map<String, Object> extraParameters) {
        // Merges into the existing map, so a key already present is overwritten with the new
        // value; a null map throws NullPointerException.
        this.extraParameters.putAll(extraParameters);
    }

    @Override
    public Object getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    @Override
    public PayChannel getPayPlatform() {
        return PayChannel.ALIPAY;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    @Override
    public String toString() {
        return "AliPayParameter{" +
                "orderId='" + orderId + '\'' +
                ", orderInfo='" + orderInfo + '\'' +
                ", goodsType=" + goodsType +
                ", extraParameters=" + extraParameters +
                '}';
    }
}
