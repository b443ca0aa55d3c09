package cn.valvofen.lib.verify.personal.api;

/**
 * Receives identity verification results; implementers must handle both overloads.
 */
public interface IdVerifyCallback {

    /**
     * 身份认证完成回调.
     *
     * @param verifyType 认证类型
     * @param success true-成功，false-失败
     * @param errorMessage 错误信息
     */
    void onIdVerifyResult(String verifyType, boolean success, String errorMessage);

    void onIdVerifyResult(boolean fromFaceVerify, boolean success, String errorMessage);

}
