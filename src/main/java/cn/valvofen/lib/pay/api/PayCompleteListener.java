package cn.valvofen.lib.pay.api;

public interface PayCompleteListener {
    /**
     * 支付完成动作
     *
     * @param success 是否支付成功
     * @param msg     结果信息
     */
    void onPayComplete(boolean success, String msg);
}
