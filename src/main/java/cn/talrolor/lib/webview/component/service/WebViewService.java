/*
 * Declares the operations on one WebView that the components rely on: creating and configuring the
 * view, loading and navigating, running scripts, cookies, and the registered JS interfaces,
 * bridges and plugins. Host lifecycle calls are forwarded through the onController methods.
 * onActivityResult pairs with the DefaultFileChooser stored by setFileChooser. Components reach
 * the service through getService(): PluginComponent.executeScript calls executeScript on the main
 * thread, and SimpleJSInterface.findJSMethod walks getJSMethods.
 */
package cn.talrolor.lib.webview.component.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;
import cn.talrolor.lib.webview.component.filechooser.DefaultFileChooser;
import cn.talrolor.lib.webview.component.jsinterface.JSCallback;
import cn.talrolor.lib.webview.component.jsinterface.JSInterface;
import cn.talrolor.lib.webview.component.model.WebViewConfig;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.webview.component.video.VideoContainerFactory;

import java.util.List;
import java.util.Map;

/**
 * WebView服务: 一个实例管理一个WebView, 以及注册到WebViewRegistry的JS接口、Bridge和插件
 */
public interface WebViewService {

    /**
     * 创建WebView
     * @param context 上下文
     * @return WebView视图
     */
    View newWebView(Context context);

    /**
     * 应用全局配置(含Cookie)
     */
    void config(WebViewConfig config);

    void loadUrl(String url);

    void reload();

    void stopLoading();

    /**
     * 在页面中执行JS脚本
     * @param script JS脚本
     * @param callback 执行结果回调, 可为null
     */
    void executeScript(String script, JSCallback callback);

    void addUriInterceptor(BridgeComponent interceptor);

    List<BridgeComponent> getUriInterceptors();

    /**
     * @return 已创建的插件(按注册顺序)
     */
    List<PluginComponent> getJSMethods();

    /**
     * @return JS名称到JS接口对象
     */
    Map<String, JSInterface> getJSInterfaces();

    /**
     * name is the registration name that getJSInterfaces maps back to the object.
     */
    void addJSInterface(String name, JSInterface jsInterface);

    void setFileChooser(DefaultFileChooser fileChooser);

    DefaultFileChooser getFileChooser();

    void setVideoContainerFactory(VideoContainerFactory factory);

    VideoContainerFactory getVideoContainerFactory();

    /**
     * 宿主创建: 创建注册的JS接口、Bridge和插件
     * @param host 宿主
     * @param uri 初始地址
     * @param eventId 本页面的事件标识
     */
    void onControllerCreate(WebViewHost host, Uri uri, long eventId);

    void onControllerStart(WebViewHost host);

    void onControllerStop(WebViewHost host);

    void onControllerDestroy();

    /**
     * DefaultFileChooser.onActivityResult takes the same arguments and ignores request codes other
     * than its own.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    String getUserAgent();

    boolean canGoBack();

    boolean canGoForward();

    void goBack();

    void goForward();

    void clearHistory();

    void clearCache();

    void clearFormData();

    Context getContext();

    float getScale();

    void loadContentData(String data, String mimeType, String encode);

    void setScrollIndicator(int scrollAxisY);

    /**
     * Two forms exist: a domain with a single key and value, or a URL with a raw cookie string.
     */
    void setCookie(String domain, String key, String value);

    void setCookie(String url, String cookie);

    String getCookie(String url);

    void removeAllCookie();

    void removeSessionCookie();

    String getWebViewProperty(String keyName);

    boolean isLoaded();
}
