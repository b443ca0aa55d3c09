/*
 * Bridge exposed to page JavaScript for starting payments. Each entry point logs its input and
 * then runs its work through the inherited execute, which hands the order to PayManager with this
 * object as the completion listener. When a payment finishes, onPayComplete finds the page's
 * PayJSMethod plugin and forwards the result to the page. Invalid order input is reported back the
 * same way and never reaches PayManager.
 */
package cn.valvofen.lib.pay.jsinterface;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.valvofen.lib.pay.PayManager;
import cn.valvofen.lib.pay.PaySessionHolder;
import cn.valvofen.lib.pay.api.PayCompleteListener;
import cn.valvofen.lib.pay.jsmethod.PayJSMethod;
import cn.valvofen.lib.pay.model.OrderParam;
import cn.valvofen.lib.pay.model.PayChannel;

/**
 * 支付: 页面发起支付, 结果由PayJSMethod回调页面(lib.pay.onPayCallback)
 */
@Keep
public class PayJSInterface extends SimpleJSInterface implements PayCompleteListener {

    /**
     * 支付订单
     *
     * @param json {"orderId", "platform": 1 微信 2 支付宝 3 浏览器, "goodsType": 0 CA证书 1 印章 2 保函,
     *             保函另有 "thirdpartType", "thirdpartId", "tradingCenterHost"}
     */
    @JavascriptInterface
    public void startPay(final String json) {
        Logger.info(LogModule.PAY, "startPay json: [%s]", json);
        execute(new Runnable() {
            @Override
            public void run() {
                // The pay delegate's adapter turns the page JSON into an OrderParam. A null result
                // or a missing platform is rejected here, before any payment starts.
                OrderParam orderParam = PaySessionHolder.getPayDelegate().createAdapter().parseGoodsParameter(json);
                if (orderParam == null || orderParam.getPayPlatform() == null) {
                    onPayComplete(false, "参数不合法");
                    return;
                }
                // The channel comes from the parsed order, and this object is passed so that
                // PayManager reports back through onPayComplete.
                PayManager.getInstance().startPay(getActivity(), orderParam.getPayPlatform(), orderParam, PayJSInterface.this);
            }
        });
    }

    /**
     * 以现成的支付宝下单参数支付
     *
     * @param type 订单类型, "ca" 为CA证书
     * @param json 下单参数
     */
    @JavascriptInterface
    public void startPayByParameter(final String type, final String json) {
        Logger.info(LogModule.PAY, "startPayByParameter type: [%s], json: [%s]", type, json);
        execute(new Runnable() {
            @Override
            public void run() {
                // The channel is fixed to Alipay here whatever the type is. The type and the raw
                // json go to PayManager unchanged.
                PayManager.getInstance().startPayByParameter(getActivity(), type, PayChannel.ALIPAY, json, PayJSInterface.this);
            }
        });
    }

    /**
     * PayManager只弱引用本监听, 本对象随页面存在
     */
    @Override
    public void onPayComplete(boolean success, String msg) {
        // If no PayJSMethod is registered for the page, the result is dropped without notice.
        PayJSMethod payJSMethod = findJSMethod(PayJSMethod.class);
        if (payJSMethod != null) {
            payJSMethod.notifyPayComplete(success, msg);
        }
    }
}
