package cn.talrolor.lib.webview.component.bridge.interceptor;

import android.net.Uri;

/**
 * JS拦截器
 */
public interface Interceptor {

    /**
     * @param sourceUrl 页面地址
     * @param js 脚本
     * @return true表示允许
     */
    boolean isAllowed(Uri sourceUrl, String js);
}
