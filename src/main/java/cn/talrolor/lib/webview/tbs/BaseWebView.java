/*
 * X5 WebView subclass whose constructors each finish by calling configure, which unregisters three
 * JavaScript interface names so no object stays bound under them on this view.
 */
package cn.talrolor.lib.webview.tbs;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * 基础 WebView
 */
public class BaseWebView extends WebView {
    public BaseWebView(Context context) {
        super(context);
        configure(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure(context);
    }

    /**
     * Runs after the superclass constructor has built the view; an interface added later under one
     * of these names is not removed again.
     */
    private void configure(Context context) {
        // removeJavascriptInterface only exists from API 11 (HONEYCOMB), hence the guard. Every
        // constructor removes these names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            removeJavascriptInterface("searchBoxJavaBridge_");
            removeJavascriptInterface("accessibility");
            removeJavascriptInterface("accessibilityTraversal");
        }
    }
}
