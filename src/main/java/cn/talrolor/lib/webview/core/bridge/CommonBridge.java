/*
 * Copies the page title reported by the WebView into the host's NavigationBar items.
 */
package cn.talrolor.lib.webview.core.bridge;

import android.support.annotation.Keep;

import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationItem;

/**
 * 网页标题显示在导航栏; 页面可再用navbar_title.setText改写
 */
@Keep
public class CommonBridge extends BridgeComponent {

    @Override
    public void onReceivedTitle(WebViewService service, String title) {
        WebViewHost host = getController();
        // Stops when the host is gone, the title is null, or the title starts with "http", so an
        // address-like title never replaces the bar text.
        if (host == null || title == null || title.startsWith("http")) return;
        for (NavigationItem item : host.getNavigationItems()) {
            // Every NavigationBar among the items gets the title, not only the first one.
            if (item instanceof NavigationBar) ((NavigationBar) item).getTitleView().setText(title);
        }
    }
}
