/*
 * Receives WeChat SDK results in an activity: the SDK api object parses each incoming intent and
 * calls back onReq or onResp, and both finish the activity. Login authorization responses become a
 * success flag, a readable message and the temporary code, which go to the callback stored through
 * setWeChatOAuthCallback. That callback is static and held only weakly, so it must be set before
 * the response arrives and be kept strongly elsewhere, or the result is dropped.
 */
package cn.valvofen.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.wechat.WeChatApiFactory;
import cn.valvofen.lib.wechat.callback.OAuthCallback;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.ref.WeakReference;

/**
 * 微信授权Activity
 */
@Keep
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * 腾讯微信接口对象
     */
    private IWXAPI api;

    /**
     * 微信回调对象
     */
    private static WeakReference<OAuthCallback> weChatOAuthCallback = new WeakReference<>(null);

    /**
     * Each call replaces the previous callback; passing null clears it.
     */
    public static void setWeChatOAuthCallback(OAuthCallback callback) {
        weChatOAuthCallback = new WeakReference<OAuthCallback>(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WeChatApiFactory.createWXApi(this);
        // An exception from handleIntent is printed rather than crashing the activity.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent keeps getIntent in step with the intent now being handled.
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.info(LogModule.WECHAT, "req: [%s]", baseReq);
        // Requests coming from WeChat are only logged; the activity closes without answering them.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.info(LogModule.WECHAT, "resp: [%s]", baseResp);
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                handleOAuthResponse(baseResp);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
                String extMsg = launchMiniProResp.extMsg;
                Logger.info(LogModule.WECHAT, "launchMiniProResp: [%s]", extMsg);
                break;
            default:
                break;
        }
        // Every response type, handled or not, closes the activity.
        finish();
    }

    /**
     * 处理授权获取微信号信息
     *
     * @param baseResp resp
     */
    private void handleOAuthResponse(BaseResp baseResp) {
        // COMMAND_SENDAUTH responses are SendAuth.Resp, so this cast holds for the only caller.
        SendAuth.Resp authResp = (SendAuth.Resp) baseResp;

        // 授权结果
        int errCode = authResp.errCode;

        // 授权临时票据
        String code = authResp.code;

        String errorMsg = getOAuthErrorMsg(errCode);

        // 授权票据不写入日志
        Logger.info(LogModule.WECHAT, "Auth completed, errCode: [%s], code: [%s], errorMsg: [%s]", errCode, StringUtils.isNotEmpty(code) ? "***" : code, errorMsg);

        // 处理授权结果回调
        OAuthCallback callback = weChatOAuthCallback.get();
        if (callback != null) {
            // Both conditions are needed: errCode 0 with an empty code still gives false, even
            // though errorMsg then says consent was given.
            boolean authenticated = errCode == 0 && StringUtils.isNotEmpty(code);
            callback.onAuthResult(authenticated, errorMsg, code);
        }
    }

    /**
     * 获取认证错误信息
     *
     * @param errCode 错误码
     * @return 错误信息
     */
    private String getOAuthErrorMsg(int errCode) {
        // Any other code, such as ERR_SENT_FAILED, falls to the unknown-error text.
        switch (errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED: // -4
                return "授权失败 [用户拒绝]";
            case BaseResp.ErrCode.ERR_USER_CANCEL: // -2
                return "授权失败 [用户取消]";
            case BaseResp.ErrCode.ERR_OK: // 0
                return "同意授权";
            default:
                return "授权失败 [未知错误]";
        }
    }
}
