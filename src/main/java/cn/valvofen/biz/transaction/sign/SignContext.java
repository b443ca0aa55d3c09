package cn.valvofen.biz.transaction.sign;

/**
 * 签名相关的回调方法
 *
 * @see SignStrategy
 */
public interface SignContext {
    /**
     * 签名完成
     */
    void onSignFinished(boolean success, String errorMsg);

    /**
     * 请求签名信息
     */
    void requestSignInfo(String uuid);

    /**
     * 是否可以继续(比如是否已经被用户或者客户端取消了)
     */
    boolean canContinue();
}
