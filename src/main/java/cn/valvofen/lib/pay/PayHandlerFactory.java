/*
 * Maps a payment channel to a new processor instance on every call, with a separate handler class
 * for WECHAT, ALIPAY and BROWSER. Any other enum value leaves the result null, and a null channel
 * makes the switch throw NullPointerException.
 */
package cn.valvofen.lib.pay;

import cn.valvofen.lib.pay.alipay.AliPayPayer;
import cn.valvofen.lib.pay.api.PayProcessor;
import cn.valvofen.lib.pay.browser.BrowserPayHandler;
import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.pay.wechatpay.WechatPayHandler;

/**
 * 支付工厂相关
 */
public class PayHandlerFactory {
    public static PayProcessor createPayHandler(PayChannel channel) {
        PayProcessor payProcessor = null;
        switch (channel) {
            case WECHAT:
                payProcessor = new WechatPayHandler();
                break;
            case ALIPAY:
                payProcessor = new AliPayPayer();
                break;
            case BROWSER:
                payProcessor = new BrowserPayHandler();
                break;
        }
        return payProcessor;
    }

}
