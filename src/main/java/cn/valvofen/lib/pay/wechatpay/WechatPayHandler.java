/*
 * Payment processor for WeChat. pay copies the seven request fields of a WeChatPayParameter into a
 * PayReq and sends it through an IWXAPI created once per handler. Before sending, it stores the
 * callback and the parameter statically on WXPayEntryActivity, where the result is handled.
 * isAsync is true only when WeChat is installed.
 */
package cn.valvofen.lib.pay.wechatpay;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.valvofen.android.wxapi.WXPayEntryActivity;
import cn.valvofen.lib.pay.api.PayCallback;
import cn.valvofen.lib.pay.api.PayProcessor;
import cn.valvofen.lib.pay.model.PayParameter;
import cn.valvofen.lib.wechat.WeChatApiFactory;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * 微信支付: 向微信发出PayReq, 结果由WXPayEntryActivity交给回调
 */
public class WechatPayHandler implements PayProcessor {
    /**
     * Built once when the handler is constructed, then reused for every request and every install
     * check.
     */
    private final IWXAPI api = WeChatApiFactory.createWXApi(AppContextHolder.getContext());

    @Override
    public void pay(PayParameter payParameter, PayCallback callback) {
        // The cast assumes only WeChatPayParameter reaches this method; any other type throws
        // ClassCastException.
        WeChatPayParameter parameter = (WeChatPayParameter) payParameter;
        Logger.info(LogModule.WECHAT_PAY, "WeChatPay start pay, parameter: [%s]", parameter);
        PayReq req = new PayReq();
        req.appId = parameter.getAppId();
        req.partnerId = parameter.getPartnerId();
        req.prepayId = parameter.getPrepayId();
        req.packageValue = parameter.getPackageValue();
        req.nonceStr = parameter.getNonceStr();
        req.timeStamp = parameter.getTimeStamp();
        req.sign = parameter.getSign();
        // Callback and parameter are stored before sendReq so they are already in place when the
        // result activity runs.
        WXPayEntryActivity.setWeChatPayCallback(callback);
        WXPayEntryActivity.setParameter(payParameter);
        api.sendReq(req);
    }

    /**
     * 微信已安装才能调起支付(未安装时PayManager提示"支付平台未安装")
     */
    @Override
    public boolean isAsync() {
        return api.isWXAppInstalled();
    }
}
