/*
 * Drives the host's loading and error views from page events through the host methods named in the
 * class comment. Each handler does nothing once getController() returns null.
 */
package cn.talrolor.lib.webview.core.bridge;

import android.net.Uri;
import android.support.annotation.Keep;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;
import cn.talrolor.lib.webview.core.R;

/**
 * 加载中和加载失败: 页面开始加载时显示加载中并隐藏失败页, 完成时隐藏加载中, 出错时显示失败页(点击重试)
 * 宿主的方法名见WebViewFragment: clearHistory显示加载中, hideProgress隐藏, loadUrl显示失败页, reload隐藏
 */
@Keep
public class DefaultBridge extends BridgeComponent {

    @Override
    public void onPageStarted(WebViewService service, Uri uri) {
        WebViewHost host = getController();
        if (host == null) return;
        // Hiding the error page first and then showing loading means a retry after a failure
        // replaces the error page with the loading view.
        host.reload();
        host.clearHistory();
    }

    @Override
    public void onPageFinished(WebViewService service, Uri uri) {
        WebViewHost host = getController();
        if (host != null) host.hideProgress();
    }

    @Override
    public void onPageError(WebViewService service, Uri uri) {
        WebViewHost host = getController();
        // The argument is the string resource lib_widget_error read through the application
        // context, not the failed uri.
        if (host != null) host.loadUrl(AppContextHolder.getContext().getString(R.string.lib_widget_error));
    }
}
