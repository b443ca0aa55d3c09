/*
 * Holds the fields of a payment-status query: the order id, and for back-letter orders the
 * thirdpart type and id. BSPayAdapter.buildPayStatusParameter picks the constructor by goods type.
 * requestBody hands the object itself to JsonUtils.toJsonString, so changing fields or getters may
 * change the query body.
 */
package cn.valvofen.lib.pay.valvofen;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.utils.JsonUtils;
import cn.valvofen.lib.pay.model.PayStatusParameter;

/**
 * 支付状态查询参数
 */
@Keep
public class BSPayStatusParameter implements PayStatusParameter {
    private String orderId;
    /**
     * 第三方类型
     */
    private int thirdpartType;
    /**
     * 第三方Id
     */
    private String thirdpartId;

    public BSPayStatusParameter() {
    }

    /**
     * Used for CA, stamp and other non-back-letter orders; thirdpartType stays 0 and thirdpartId
     * null.
     */
    public BSPayStatusParameter(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Back-letter form; the type and id come from the payment parameter's extras.
     */
    public BSPayStatusParameter(String orderId, int thirdpartType, String thirdpartId) {
        this.orderId = orderId;
        this.thirdpartType = thirdpartType;
        this.thirdpartId = thirdpartId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getThirdpartType() {
        return thirdpartType;
    }

    public void setThirdpartType(int thirdpartType) {
        this.thirdpartType = thirdpartType;
    }

    public String getThirdpartId() {
        return thirdpartId;
    }

    public void setThirdpartId(String thirdpartId) {
        this.thirdpartId = thirdpartId;
    }

    @Override
    public String requestBody() {
        return JsonUtils.toJsonString(this);
    }

    @Override
    public String toString() {
        return "BSPayStatusParameter{" +
                "orderId='" + orderId + '\'' +
                ", thirdpartType=" + thirdpartType +
                ", thirdpartId='" + thirdpartId + '\'' +
                '}';
    }
}
