package cn.talrolor.lib.webview.component;

import android.app.Activity;
import android.content.Context;

/**
 * 启动WebView
 */

public interface WebViewLauncher {

    /**
     * 打开指定的NV地址
     * @param context 上下文
     * @param url NV地址
     */
    void openUrl(Context context, String url);

    /**
     * 分享网页
     * @param context 上下文
     * @param title 待分享的标题
     * @param description 待分享的描述
     * @param url 待分享的链接
     */
    void shareContent(Context context, String title, String description, String url);

    /**
     * 添加COOKIE
     * @param url 网页地址
     * @param cookie COOKIE内容
     */
    void addCookie(String url, String cookie);

    /**
     * 返回页面URL地址
     * @param activity 承载WebView内容的Activity
     * @return 页面URL地址
     */
    String getPageUrl(Activity activity);

    /**
     * 检查当前WebView对应的权限
     * @param host 宿主
     * @return true表示有权限访问
     */
    boolean checkPermission(Activity host);
}
