/*
 * Builds a WeChat SDK handle whose app id comes from the WeChat channel of the payment config, and
 * uses it to open a mini program's release build. launchMiniProgram checks first that WeChat is
 * installed and returns NOT_INSTALLED without sending anything. Otherwise it turns sendReq's
 * boolean into SEND_SUCCESS or SEND_FAILED.
 */
package cn.valvofen.lib.wechat;

import android.content.Context;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.valvofen.lib.pay.PayManager;
import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.wechat.model.WeChatSendResult;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 创建微信接口; 应用的微信AppId即支付配置中微信渠道的AppId(config_pay.json)
 */
public class WeChatApiFactory {

    public static IWXAPI createWXApi(Context context) {
        String appId = PayManager.getInstance().getPayConfig().getAppId(PayChannel.WECHAT);
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        // The handle is registered with the same app id before any request is sent through it.
        api.registerApp(appId);
        return api;
    }

    /**
     * 打开微信小程序
     *
     * @param appId 小程序原始id
     * @param path  小程序页面路径
     */
    public static WeChatSendResult launchMiniProgram(Context context, String appId, String path) {
        IWXAPI api = createWXApi(context);
        if (!api.isWXAppInstalled()) {
            Logger.warn(LogModule.WECHAT, "Launch mini program failed, WeChat is not installed");
            return WeChatSendResult.NOT_INSTALLED;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // userName receives the mini program id passed in, not this app's own WeChat app id.
        req.userName = appId;
        req.path = path;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        return api.sendReq(req) ? WeChatSendResult.SEND_SUCCESS : WeChatSendResult.SEND_FAILED;
    }
}
