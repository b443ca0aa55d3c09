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
     * 同openUrl
     */
    default void open(Context context, String url) {
        openUrl(context, url);
    }

    /**
     * 打开网页, 并标记页面的类型和标识(page.popByType/popById按它们关闭页面)
     * @param context 上下文
     * @param url 网页地址
     * @param type 页面类型
     * @param id 页面标识
     */
    void shareContent(Context context, String url, String type, String id);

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
