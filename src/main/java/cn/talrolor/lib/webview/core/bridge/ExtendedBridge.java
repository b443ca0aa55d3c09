/*
 * Intercepts page navigation to login URLs and hands them to the registered launcher instead of
 * the WebView.
 */
package cn.talrolor.lib.webview.core.bridge;

import android.net.Uri;
import android.support.annotation.Keep;

import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;

/**
 * 页面内跳到登录页时, 改由启动器打开登录页(清除登录状态)
 */
@Keep
public class ExtendedBridge extends BridgeComponent {

    @Override
    public boolean shouldOverrideUrlLoading(WebViewService service, Uri uri) {
        WebViewHost host = getController();
        // Returning false lets the WebView load as usual when the host is gone or DomainManager
        // does not match a login URL.
        if (host == null || !DomainManager.isLoginUrl(uri.toString())) return false;
        WebViewRegistry.getLauncher().openUrl(host.getActivity(), uri.toString());
        // true tells the service the load was handled, so the WebView does not open it itself.
        return true;
    }
}
