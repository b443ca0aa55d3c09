package cn.valvofen.lib.wechat.callback;

/**
 * 微信授权结果回调
 */
public interface OAuthCallback {
    /**
     * @param success 是否授权成功
     * @param msg     结果信息
     * @param code    授权临时票据
     */
    void onAuthResult(boolean success, String msg, String code);
}
