/*
 * Holds the payment-success data parsed from an order query response. The outer event only wraps
 * one PayData, whose string fields carry the order, trade and certificate identifiers. Both
 * classes are plain getter/setter beans, and @Keep stops code shrinking from removing or renaming
 * them.
 */
package cn.talrolor.lib.util.model;

import android.support.annotation.Keep;

/**
 * 证书订单支付成功事件, 由订单查询的返回解析而来.
 */
@Keep
public class CreatePayEvent {
    private PayData data;

    public PayData getData() {
        return data;
    }

    public void setData(PayData data) {
        this.data = data;
    }

    /**
     * Nested data object; a field missing from the parsed response stays null, since nothing here
     * sets defaults.
     */
    @Keep
    public static class PayData {
        private String orderId;
        private String envsn;
        private String caPin;
        private String caUserId;
        private String tradeNo;

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getEnvsn() {
            return envsn;
        }

        public void setEnvsn(String envsn) {
            this.envsn = envsn;
        }

        public String getCaPin() {
            return caPin;
        }

        public void setCaPin(String caPin) {
            this.caPin = caPin;
        }

        public String getCaUserId() {
            return caUserId;
        }

        public void setCaUserId(String caUserId) {
            this.caUserId = caUserId;
        }

        public String getTradeNo() {
            return tradeNo;
        }

        public void setTradeNo(String tradeNo) {
            this.tradeNo = tradeNo;
        }
    }
}
