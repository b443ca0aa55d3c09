/*
 * Receives WeChat Pay results: the SDK api object, created with the WeChat app id from
 * PayManager's configuration, parses each incoming intent and calls onReq or onResp. A pay
 * response becomes a WeChatPayResult with the order id and goods type from the static parameter, a
 * success flag, an error message and the prepay id. That result goes to the callback stored by
 * setWeChatPayCallback. Both statics must be set before the payment is launched, and the weakly
 * held callback must also be kept strongly elsewhere.
 */
package cn.valvofen.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.pay.PayManager;
import cn.valvofen.lib.pay.api.PayCallback;
import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.pay.model.PayParameter;
import cn.valvofen.lib.pay.wechatpay.WeChatPayResult;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

/**
 * 微信支付回调Activity
 */
@Keep
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * 微信支付回调对象
     */
    private static WeakReference<PayCallback> weChatPayCallback = new WeakReference<>(null);

    /**
     * Shared across payments and never cleared here, so a response uses whatever parameter was set
     * last.
     */
    private static PayParameter parameter;

    /**
     * 设置微信支付回调
     *
     * @param callback 回调
     */
    public static void setWeChatPayCallback(PayCallback callback) {
        weChatPayCallback = new WeakReference<PayCallback>(callback);
    }

    public static void setParameter(PayParameter payParameter) {
        parameter = payParameter;
    }

    /**
     * 微信API
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, PayManager.getInstance().getPayConfig().getAppId(PayChannel.WECHAT));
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
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests are only logged; unlike onResp, this does not finish the activity.
        Logger.info(LogModule.WECHAT_PAY, "WeChatPay complete, result: [%s]", "" + baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.info(LogModule.WECHAT_PAY, "WeChatPay complete, result: [%s]", "" + baseResp.errCode);
        // Responses of other types are ignored, but the activity still closes below.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            handlePayResult(baseResp);
        }
        finish();
    }

    /**
     * 处理微信支付结果
     *
     * @param baseResp resp
     */
    private void handlePayResult(BaseResp baseResp) {
        if (baseResp instanceof PayResp) {
            PayResp payResp = (PayResp) baseResp;
            WeChatPayResult result;
            if (parameter != null) {
                result = new WeChatPayResult(parameter.getOrderId(), parameter.getGoodsType());
            } else {
                // Without a parameter, the result gets an empty order id and goods type 0, while
                // the callback still receives the null parameter.
                result = new WeChatPayResult("",0);
            }
            // Only errCode 0 counts as success; any SDK error text is kept as the message.
            result.setSuccess(baseResp.errCode == 0);
            result.setErrorMessage(baseResp.errStr);
            // A fallback message is filled in only on failure with no SDK text: ERR_USER_CANCEL
            // gives the user-cancelled text, and a code not listed, such as -1, gives 支付失败 [-1].
            if (!result.isSuccess() && StringUtils.isEmpty(result.getErrorMessage())) {
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        result.setErrorMessage("支付失败 [用户取消]");
                        break;
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                        result.setErrorMessage("支付失败 [发送失败]");
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        result.setErrorMessage("支付失败 [授权失败]");
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        result.setErrorMessage("支付失败 [不支持的操作]");
                        break;
                    default:
                        result.setErrorMessage(String.format("支付失败 [%s]", baseResp.errCode));
                }
            }
            result.setPrepayId(payResp.prepayId);
            Logger.info(LogModule.WECHAT_PAY, "WeChatPay complete, result: [%s]", result);
            // If the callback was never set or has been collected, the result is only logged.
            PayCallback callback = weChatPayCallback.get();
            if (callback != null) {
                callback.onPayResult(parameter, result, "");
            }
        }
    }
}
