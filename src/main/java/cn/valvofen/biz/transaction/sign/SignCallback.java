package cn.valvofen.biz.transaction.sign;

import cn.valvofen.biz.transaction.model.SignInfoResponse;

/**
 * 签名回调
 *
 * @see SignFlow#callbackRef
 */
public interface SignCallback {

    /**
     * 是否已取消
     */
    boolean isCanceled();

    /**
     * 签名流程完成
     */
    void onSignatureCompleted(boolean success, String errorMsg);

    /**
     * 仅签名获取到内容完成
     */
    void onGetSignatureContentCompleted(boolean success, String errorMsg, String bizType, String uuid,
                                        SignInfoResponse signInfoResponse);
}
