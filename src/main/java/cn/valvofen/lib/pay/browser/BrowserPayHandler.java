/*
 * Payment processor that opens the payment page URL from a BrowserPayParameter with an ACTION_VIEW
 * intent. It reports itself as async and never calls the callback back, so the outcome has to be
 * found by other means.
 */
package cn.valvofen.lib.pay.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.valvofen.lib.pay.api.PayCallback;
import cn.valvofen.lib.pay.api.PayProcessor;
import cn.valvofen.lib.pay.model.PayParameter;

/**
 * 浏览器支付: 在浏览器中打开支付页面; 回到发起支付的页面时查询支付结果(PayModule)
 */
public class BrowserPayHandler implements PayProcessor {

    @Override
    public void pay(PayParameter payParameter, PayCallback callback) {
        // The cast assumes only BrowserPayParameter reaches this method; any other type throws
        // ClassCastException.
        String url = ((BrowserPayParameter) payParameter).getUrl();
        Logger.info(LogModule.PAY, "Browser start pay, url: [%s]", url);
        Activity activity = callback.getActivity();
        // When the callback has no activity, the page is not opened and nothing is reported.
        if (activity != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public boolean isAsync() {
        return true;
    }
}
