/*
 * Holds the outcome of one Alipay payment: the order it belongs to, the status decoded from the
 * SDK's result code, and the SDK's memo and result string. AliPayPayer fills status, memo and
 * result after construction, and isSuccess and getMessage read them.
 */
package cn.valvofen.lib.pay.alipay;

import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.pay.model.PayQueryResult;

/**
 * 支付宝支付结果
 */
public class AliPayResult implements PayQueryResult {
    private AliPayStatus status;
    private String memo;
    private String result;
    private String orderId;
    private int goodsType;

    public AliPayResult(String orderId, int goodsType) {
        this.orderId = orderId;
        this.goodsType = goodsType;
    }

    @Override
    public boolean isSuccess() {
        // Only SUCCESS counts; PROCESSING, UNKNOWN and every other status are reported as not
        // successful.
        return status == AliPayStatus.SUCCESS;
    }

    @Override
    public String getMessage() {
        // Prefers the SDK memo and falls back to the status description, e.g. an empty memo with
        // status CANCEL gives "用户中途取消"; status must be set before this is called.
        return StringUtils.isNotEmpty(memo) ? memo : status.getDesc();
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public int getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    public AliPayStatus getStatus() {

        return status;
    }

    public void setStatus(AliPayStatus status) {
        this.status = status;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "AliPayResult{" +
                "status=" + status +
                ", memo='" + memo + '\'' +
                ", result='" + result + '\'' +
                ", orderId='" + orderId + '\'' +
                ", goodsType=" + goodsType +
                '}';
    }
}
