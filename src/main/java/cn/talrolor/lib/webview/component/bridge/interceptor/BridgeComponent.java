/*
 * Base for bridges with do-nothing defaults for each page hook: intercept returns null to keep the
 * address, shouldOverrideUrlLoading returns false so the WebView loads the page, and the page
 * start, finish, error, title and progress callbacks are empty. Subclasses override only the hooks
 * they need.
 */
package cn.talrolor.lib.webview.component.bridge.interceptor;

import android.net.Uri;

import cn.talrolor.lib.webview.component.WebViewComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;
import cn.talrolor.lib.widget.navigationbar.style.NavigationBarStyle;

/**
 * Bridge: 观察并拦截页面的地址与加载过程, 用WebViewRegistry.registerBridge注册
 */
public abstract class BridgeComponent extends WebViewComponent {

    /**
     * 页面加载前改写地址和导航栏样式
     * @return 新地址, null表示不变
     */
    public Uri intercept(Uri uri, NavigationBarStyle style) {
        return null;
    }

    /**
     * @return true表示已拦截, WebView不再加载
     */
    public boolean shouldOverrideUrlLoading(WebViewService service, Uri uri) {
        return false;
    }

    public void onPageStarted(WebViewService service, Uri uri) {
    }

    public void onPageFinished(WebViewService service, Uri uri) {
    }

    public void onPageError(WebViewService service, Uri uri) {
    }

    public void onReceivedTitle(WebViewService service, String title) {
    }

    public void onProgressChanged(WebViewService service, int progress) {
    }
}
