/*
 * Handles the back key for a web page plugin: when the service has page history, it steps back
 * inside the page and consumes the key.
 */
package cn.talrolor.lib.webview.core.jsmethod;

import android.support.annotation.Keep;
import android.view.KeyEvent;

import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;

/**
 * 返回键: 页面有历史时在页面内后退
 */
@Keep
public class DefaultJSMethod extends PluginComponent {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebViewService service = getService();
        // Any other key, a null service, or a page with no history returns false, so the key goes
        // on to the next handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && service != null && service.canGoBack()) {
            service.goBack();
            return true;
        }
        return false;
    }
}
