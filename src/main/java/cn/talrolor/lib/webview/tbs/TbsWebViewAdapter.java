/*
 * Lets Bugly's crash reporter drive an X5 WebView through CrashReport.WebViewInterface: each call
 * is forwarded to the wrapped view, including registering Bugly's H5 JavaScript interface under
 * the given name.
 */
package cn.talrolor.lib.webview.tbs;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.crashreport.crash.h5.H5JavaScriptInterface;
import com.tencent.smtt.sdk.WebView;

public class TbsWebViewAdapter implements CrashReport.WebViewInterface {
    /**
     * Not null-checked; a null passed to the constructor makes every forwarding method throw
     * NullPointerException.
     */
    private WebView webView;

    public TbsWebViewAdapter(WebView webView) {
        this.webView = webView;
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public void loadUrl(String s) {
        webView.loadUrl(s);
    }

    @Override
    public void addJavascriptInterface(H5JavaScriptInterface h5JavaScriptInterface, String s) {
        webView.addJavascriptInterface(h5JavaScriptInterface, s);
    }

    @Override
    public CharSequence getContentDescription() {
        return webView.getContentDescription();
    }

    @Override
    public void setJavaScriptEnabled(boolean b) {

    }
}
