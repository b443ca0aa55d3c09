/*
 * Plugin that calls the page's lib.news.onWriteComplete with a success flag and a single-quoted
 * merchant id.
 */
package cn.talrolor.lib.qrcode.bridge;

import cn.talrolor.lib.webview.component.plugin.PluginComponent;

public class NewsJSBridge extends PluginComponent {
    public void notifyWriteComplete(boolean isSuccess, String merchantId) {
        executeScript("lib.news.onWriteComplete(%s, '%s');", isSuccess,merchantId);
    }
}
