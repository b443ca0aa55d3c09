/*
 * Turns each page start into an onUriChanged call.
 */
package cn.talrolor.lib.webview.component.bridge.interceptor;

import android.net.Uri;

import cn.talrolor.lib.webview.component.service.WebViewService;

/**
 * 地址变化监听: 每个开始加载的页面地址交给onUriChanged
 */
public abstract class UriInterceptor extends BridgeComponent {

    @Override
    public void onPageStarted(WebViewService service, Uri uri) {
        // A subclass overriding onPageStarted must call super, or onUriChanged stops being called.
        onUriChanged(service, uri);
    }

    public void onUriChanged(WebViewService service, Uri uri) {
    }
}
