/*
 * Base for objects exposed to page scripts. Its empty page-event hooks let subclasses override
 * only the start, finish or error notice they need.
 */
package cn.talrolor.lib.webview.component.jsinterface;

import android.net.Uri;

import cn.talrolor.lib.webview.component.WebViewComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;

/**
 * 原生提供给JS的接口, 以注册的名称加入WebView(addJavascriptInterface), 页面调用其@JavascriptInterface方法
 */
public abstract class JSInterface extends WebViewComponent {

    public void onPageStarted(WebViewService service, Uri uri) {
    }

    public void onPageFinished(WebViewService service, Uri uri) {
    }

    public void onPageError(WebViewService service, Uri uri) {
    }
}
