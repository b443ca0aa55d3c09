package cn.valvofen.lib.verify.personal.api;

/**
 * 认证回调
 */
public interface VerifyCallback {

    /**
     * 认证结果回调.
     * 
     * @param verifyResult true-认证成功，false-认证失败
     * @param msg 认证结果信息
     */
    void onResult(boolean verifyResult, String msg);
}
