/*
 * Opens a bundled asset page through whichever launcher is registered, using the application
 * context.
 */
package cn.talrolor.lib.webview.core.test;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.webview.component.WebViewRegistry;

public class WebViewTestLauncher {
    public static void openTestPage() {
        WebViewRegistry.getLauncher().open(AppContextHolder.getContext(), "file:///android_asset/test.html");
    }
}
