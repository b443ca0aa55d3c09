/*
 * Plugin component that calls the page's lib.pay.onPayCallback, with the success flag as a bare
 * literal and the message inside single quotes.
 */
package cn.valvofen.lib.pay.jsmethod;

import cn.talrolor.lib.webview.component.plugin.PluginComponent;

/**
 * 支付结果回调页面
 */
public class PayJSMethod extends PluginComponent {

    public void notifyPayComplete(boolean success, String msg) {
        executeScript("lib.pay.onPayCallback(%s, '%s');", success, msg);
    }
}
