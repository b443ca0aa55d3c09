/*
 * Implements the WebViewService contract on top of the X5 WebView SDK. newWebView builds one
 * BaseWebView and attaches the client and chrome callbacks; config then applies a WebViewConfig to
 * its settings. The remaining overrides forward navigation, cache, script and cookie calls to that
 * view or to the shared CookieManager. Page start, finish and main-frame error events fan out to
 * the BridgeComponent interceptors and then to the JSInterface map held by the WebViewController
 * base; title and progress go to interceptors only. newWebView must run before config or any
 * view-backed call, because those read webView and context without null checks.
 */
package cn.talrolor.lib.webview.tbs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewGroup;

import com.sankuai.waimai.router.annotation.RouterService;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.ApkInstaller;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.webview.component.download.DownloadCallback;
import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;
import cn.talrolor.lib.webview.component.controller.WebViewController;
import cn.talrolor.lib.webview.component.service.WebViewService;
import cn.talrolor.lib.webview.component.filechooser.FileChooserCallback;
import cn.talrolor.lib.webview.component.jsinterface.JSCallback;
import cn.talrolor.lib.webview.component.jsinterface.JSInterface;
import cn.talrolor.lib.webview.component.model.CacheMode;
import cn.talrolor.lib.webview.component.model.LayoutAlgorithm;
import cn.talrolor.lib.webview.component.model.WebViewConfig;
import cn.talrolor.lib.webview.component.model.ZoomLevel;

/**
 * Registered with the router as a WebViewService implementation under the key WEBVIEW_TBS.
 */
@RouterService(interfaces = WebViewService.class, key = "WEBVIEW_TBS")
public class TbsWebViewController extends WebViewController {

    /**
     * Adapter around webView that is handed to CrashReport.setJavascriptMonitor. It is null until
     * the first newWebView call, so progress events before then skip JS monitoring.
     */
    private TbsWebViewAdapter crashReport;

    /**
     * The single view this controller drives. It is created once by newWebView and reused, so a
     * later newWebView call with another Context still returns this first view.
     */
    private BaseWebView webView;

    /**
     * Context from the latest newWebView call. It is used to start tel: intents and, in config, to
     * read the debuggable flag and the cache directory.
     */
    Context context;

    /**
     * Decides which URLs the view loads itself and forwards page lifecycle events to interceptors
     * and JS interfaces.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        /**
         * 页面开始加载
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The super call runs first. Each interceptor then receives the parsed Uri, and after
            // that each JS interface receives it.
            super.onPageStarted(view, url, favicon);
            Uri uri = Uri.parse(url);
            for (BridgeComponent uriInterceptor : getUriInterceptors()) {
                uriInterceptor.onPageStarted(TbsWebViewController.this, uri);
            }
            for (JSInterface jsInterface : getJSInterfaces().values()) {
                jsInterface.onPageStarted(TbsWebViewController.this, uri);
            }
        }

        /**
         * webView内的所有请求都会走此回调
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself, and true means the controller
            // consumed it. The checks run in a fixed order: empty URL, then the tel: scheme, then
            // the anchor hit test, then the http(s) interceptors.
            if (StringUtils.isEmpty(url)) {
                return false;
            } else if (url.startsWith("tel:")) {
                // A tel: URL goes to whatever activity handles ACTION_VIEW for it. The navigation
                // is consumed even when no such activity exists, and in that case only a warning
                // is logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.warn(LogModule.WEBVIEW, "no activity for url: [%s]", url);
                }
                return true;
            }
            // The hit test describes the element that was last touched. A tap on a link or a
            // linked image therefore sends its URL to ApkInstaller.download, and the view does not
            // load it.
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            if (null != hitTestResult) {
                int type = hitTestResult.getType();
                if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    ApkInstaller.download(AppContextHolder.getContext(), url, true);
                    return true;
                }
            }
            //提取需要 拦截的url
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Only http and https URLs reach the interceptors. The first interceptor that
                // returns true ends the loop and consumes the navigation, so the order of
                // interceptors decides which one wins. Other schemes fall through to return false.
                Uri uri = Uri.parse(url);
                // 拦截特定路径
                for (BridgeComponent uriInterceptor : getUriInterceptors()) {
                    if (uriInterceptor.shouldOverrideUrlLoading(TbsWebViewController.this, uri)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * 页面加载完成
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Mirrors onPageStarted. The Uri parsed from the finished URL goes first to every
            // interceptor, then to every JS interface.
            super.onPageFinished(view, url);
            Uri uri = Uri.parse(url);
            for (BridgeComponent uriInterceptor : getUriInterceptors()) {
                uriInterceptor.onPageFinished(TbsWebViewController.this, uri);
            }
            for (JSInterface jsInterface : getJSInterfaces().values()) {
                jsInterface.onPageFinished(TbsWebViewController.this, uri);
            }
        }

        /**
         * 与 onReceivedError(WebView,WebResourceRequest,WebResourceError) 类似，API 23 以下才通知拦截器
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // webView.getUrl() is the page currently shown, while failingUrl is the resource that
            // failed. Logging both lets a failed subresource be told apart from a failed page.
            String url = webView.getUrl();
            Logger.warn(LogModule.WEBVIEW, "url: [%s], requestUrl: [%s], errorCode: [%s], errorMsg: [%s]",
                    url, failingUrl, errorCode, description);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 由另一个 onReceivedError 处理
            } else {
                // Below M, every error reported here reaches interceptors and JS interfaces,
                // whether or not it is for the main frame. Listeners are keyed by the failing URL,
                // not the page URL.
                Uri uri = Uri.parse(failingUrl);
                for (BridgeComponent uriInterceptor : getUriInterceptors()) {
                    uriInterceptor.onPageError(TbsWebViewController.this, uri);
                }
                for (JSInterface jsInterface : getJSInterfaces().values()) {
                    jsInterface.onPageError(TbsWebViewController.this, uri);
                }
            }
        }

        /**
         * 异常信息
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The error is always logged, including failures of subresources such as images. Only
            // a main-frame failure goes on to notify listeners, and they receive the request Uri.
            String url = webView.getUrl();
            CharSequence description = error.getDescription();
            Logger.warn(LogModule.WEBVIEW, "url: [%s], requestUrl: [%s], errorCode: [%s], errorMsg: [%s]",
                    url, request.getUrl(), error.getErrorCode(), description);
            if (request.isForMainFrame()) {
                Uri uri = request.getUrl();
                // 只有本页面或跳转页面出错的情况才去处理
                for (BridgeComponent uriInterceptor : getUriInterceptors()) {
                    uriInterceptor.onPageError(TbsWebViewController.this, uri);
                }
                for (JSInterface jsInterface : getJSInterfaces().values()) {
                    jsInterface.onPageError(TbsWebViewController.this, uri);
                }
            }
        }

        // HTTP error statuses such as 404 or 500 are only logged, with their reason phrase.
        // Interceptors and JS interfaces get no error callback for them from here.
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);

            // 记录url及状态信息
            String url = view.getUrl();
            String reason = response.getReasonPhrase();
            int statusCode = response.getStatusCode();
            Logger.warn(LogModule.WEBVIEW, "url: [%s], requestUrl: [%s], reason: [%s], statusCode: [%s]",
                    url, request.getUrl(), reason, statusCode);
        }

        // Every SSL error is logged and then cancelled, so that load stops. No interceptor
        // callback is made from here.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String url = view.getUrl();
            int primaryError = error.getPrimaryError();
            Logger.warn(LogModule.WEBVIEW, "url: [%s], primaryError: [%s], sslError: [%s]",
                    url, primaryError, error);
            handler.cancel();
        }
    };

    /**
     * Handles fullscreen video, title, progress and the file-chooser entry points. customView and
     * customViewCallback hold the fullscreen state between show and hide.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        // Set by onShowCustomView and cleared by onHideCustomView. While it is non-null, the page
        // is waiting for onCustomViewHidden.
        private IX5WebChromeClient.CustomViewCallback customViewCallback;
        private View customView;

        /**
         * 全屏播放视频
         */
        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            // The WebView is hidden, and the video view is added to a container from the factory.
            // If there is no factory, or it returns null, the video view is only remembered and
            // never attached.
            super.onShowCustomView(view, callback);
            Logger.info(LogModule.WEBVIEW, "播放视频", "全屏播放");
            webView.setVisibility(View.INVISIBLE);
            if (getVideoContainerFactory() != null) {
                ViewGroup videoContainer = getVideoContainerFactory().createContainer();
                if (videoContainer != null) {
                    videoContainer.addView(view);
                }
            }
            // Stored even when no container was available, so onHideCustomView can still restore
            // visibility and release the callback.
            customView = view;
            customViewCallback = callback;
        }

        /**
         * 全屏播放隐藏视频
         */
        @Override
        public void onHideCustomView() {
            Logger.info(LogModule.WEBVIEW, "播放视频", "全屏隐藏");
            // The callback is notified and then cleared, so a second hide does not notify it
            // again. Visibility is restored only if a custom view had been shown.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            if (customView != null) {
                webView.setVisibility(View.VISIBLE);
                if (getVideoContainerFactory() != null) {
                    ViewGroup videoContainer = getVideoContainerFactory().createContainer();
                    if (videoContainer != null) {
                        videoContainer.removeView(customView);
                    }
                }
                customView = null;
            }
        }

        /**
         * 网页加载标题
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Only interceptors receive the page title; JS interfaces have no title hook here.
            super.onReceivedTitle(view, title);
            for (BridgeComponent uriInterceptor : getUriInterceptors()) {
                uriInterceptor.onReceivedTitle(TbsWebViewController.this, title);
            }
        }

        /**
         * 加载进度
         */
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // The raw progress value, 0 to 100, goes to each interceptor. Once newWebView has
            // created crashReport, every progress change also enables JavaScript monitoring on it
            // again.
            super.onProgressChanged(webView, progress);
            for (BridgeComponent uriInterceptor : getUriInterceptors()) {
                uriInterceptor.onProgressChanged(TbsWebViewController.this, progress);
            }
            if (null != crashReport) {
                // 开启对此webview内Javascript运行情况的监控
                CrashReport.setJavascriptMonitor(crashReport, true);
            }
        }

        /**
         * 打开文件选择器
         */
        @Keep
        public void openFileChooser(final ValueCallback<Uri> filePathCallback) {
            // The first two openFileChooser forms carry no @Override, and @Keep stops code
            // shrinking from removing or renaming them. Each form wraps the page's ValueCallback
            // so the chooser's result is passed straight back. When no file chooser is configured,
            // nothing opens.
            if (getFileChooser() != null) {
                getFileChooser().openFileChooser(new FileChooserCallback<Uri>() {
                    @Override
                    public void onFileChosen(final Uri uri) {
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(uri);
                        }
                    }
                });
            }
        }

        /**
         * 打开文件选择器，指定文件类型
         */
        @Keep
        public void openFileChooser(final ValueCallback filePathCallback, String acceptType) {
            if (getFileChooser() != null) {
                getFileChooser().openFileChooser(new FileChooserCallback<Uri>() {
                    @Override
                    public void onFileChosen(Uri filePath) {
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(filePath);
                        }
                    }
                }, acceptType);
            }
        }

        /**
         * 打开文件选择器，指定文件类型与capture
         */
        @Override
        @Keep
        public void openFileChooser(final ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
            // acceptType and capture are both forwarded to the chooser unchanged.
            if (getFileChooser() != null) {
                getFileChooser().openFileChooser(new FileChooserCallback<Uri>() {
                    @Override
                    public void onFileChosen(Uri filePath) {
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(filePath);
                        }
                    }
                }, acceptType, capture);
            }
        }

        /**
         * 打开文件选择器，可多选
         */
        @Override
        @Keep
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // Returning true tells the WebView that this controller owns the request.
            // fileChooserParams is not read, so type filters from the page are not passed on.
            if (getFileChooser() != null) {
                getFileChooser().onShowFileChooser(new FileChooserCallback<Uri[]>() {
                    @Override
                    public void onFileChosen(Uri[] filePaths) {
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(filePaths);
                        }
                    }
                });
            }
            return true;
        }
    };

    @Override
    public View newWebView(Context context) {
        Logger.info(LogModule.WEBVIEW, "Create WebView TBS");
        // context is overwritten on every call, but the view below is built only on the first
        // call.
        this.context = context;
        if (webView == null) {
            // Both clients are attached before any load can start. Fading edges and overscroll
            // effects are also turned off.
            webView = new BaseWebView(context);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);
            webView.setVerticalFadingEdgeEnabled(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            
            // A non-null X5 extension means the SDK core loaded. Null means the view is backed by
            // the system WebView.
            if (webView.getX5WebViewExtension() != null) {
                Logger.info(LogModule.WEBVIEW, "Load WebView TBS success");
            } else {
                Logger.warn(LogModule.WEBVIEW, "Load WebView System success");
            }
        }

        // Rebuilt on every call, so the adapter always wraps the current webView.
        crashReport = new TbsWebViewAdapter(webView);

        return webView;
    }

    @Override
    public void onControllerDestroy() {
        // The clients are detached first, so the about:blank teardown load triggers no interceptor
        // callbacks. The page is then blanked, the chrome client is told the window closed,
        // children are removed, and the view is freed and destroyed. Any exception is printed and
        // swallowed.
        super.onControllerDestroy();
        if (webView != null) {
            try {
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);
                webView.loadUrl("about:blank");
                webChromeClient.onCloseWindow(webView);
                webView.removeAllViews();
                webView.freeMemory();
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void config(WebViewConfig config) {
        // Requires newWebView to have run first. The steps run in sequence, so a later call on the
        // same setting overrides an earlier one.
        super.config(config);
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the app's own debuggable flag. A debug build sets
            // FLAG_DEBUGGABLE, so the AND is non-zero and debugging is enabled; a release build
            // leaves it off.
            BaseWebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadsImagesAutomatically(config.isLoadImages()); // 设置加载进来的页面自动加载图片
        settings.setBlockNetworkImage(config.isBlockNetworkImage()); // 设置是否阻止网络图像
        // JavaScript is always enabled, whatever the config says. executeScript and the registered
        // JS interfaces depend on it.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(config.isAllowFileAccess());
        settings.setUseWideViewPort(config.isUseWideViewPort()); // 使用宽视图
        settings.setSupportZoom(false);
        webView.setInitialScale(config.getInitialScale()); // 设置初始缩放比例
        settings.setLoadWithOverviewMode(config.isLoadWithOverviewMode()); // 设置页面自适应手机屏幕
        setDefaultZoom(settings, config); // 设置默认缩放比例
        settings.setBuiltInZoomControls(config.isBuiltInZoomControls()); // 是否显示缩放按钮
        settings.setPluginState(config.isPluginEnabled() ? WebSettings.PluginState.ON : WebSettings.PluginState.OFF); // 安卓自定义插件
        settings.setJavaScriptCanOpenWindowsAutomatically(config.isJavaScriptCanOpenWindows()); // JS可以自动打开窗口

        settings.setAppCacheEnabled(true); // 启动HTML5 App Cache功能
        settings.setDatabaseEnabled(config.isDatabaseEnabled());
        settings.setDomStorageEnabled(true); // 开启DOM storage API功能

        settings.setLoadWithOverviewMode(false);
        // 8 * 1024 * 1024 is 8,388,608 bytes of App Cache, stored under the app's cache directory.
        settings.setAppCacheMaxSize(8 * 1024 * 1024); // 设置缓冲大小为8M
        settings.setAppCachePath(context.getCacheDir().getAbsolutePath()); // 设置缓存路径

        // Runs after the cache settings above. The LOAD_NO_CACHE case also wipes the cache, form
        // data and history at this point.
        setCacheModel(settings, config); // 设置缓存优先模式

        setLayoutAlgorithm(settings, config); // 排版视图
        setDownloadListener(config.getDownloadCallback()); // 下载文件
        String suffix = config.getUserAgentSuffix();
        if (StringUtils.isNotEmpty(suffix)) {
            // The suffix is appended to the current user agent after one space: with a suffix of
            // App/1.0, the result is the old agent, a space, then App/1.0. An empty or null suffix
            // leaves the agent unchanged.
            webView.getSettings().setUserAgent(String.format("%s %s", getUserAgent(), suffix));
        }
        webView.setHorizontalScrollbarOverlay(config.isHorizontalScrollbarOverlay());     //滚动条

        webView.setVerticalScrollBarEnabled(false);
        if (webView.getX5WebViewExtension() != null) {
            // Scrollbar fading is set only when the X5 extension is present.
            webView.getX5WebViewExtension().setScrollBarFadingEnabled(config.isScrollBarFadingEnabled());
        }

        // 禁止长按事件
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes every long press, so the view's default long-press handling
            // never runs.
            @Override
            public boolean onLongClick(View arg0) {
                return true;
            }
        });

        // 允许混合内容（兼容模式）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources, such as images.
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 隐藏滚动条
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        // A transparent background lets whatever is behind the view show through until the page
        // paints.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollContainer(false);
    }

    /**
     * Maps the config's zoom level one to one onto the SDK's ZoomDensity. A null level or any
     * other value leaves the current setting untouched.
     */
    private void setDefaultZoom(WebSettings settings, WebViewConfig config) {
        ZoomLevel zoom = config.getZoomLevel();
        if (zoom != null) {
            switch (zoom) {
                case CLOSE:
                    settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                    break;
                case MEDIUM:
                    settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                    break;
                case FAR:
                    settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null or unmatched mode leaves the cache mode untouched. LOAD_NORMAL maps to the same value
     * as LOAD_DEFAULT.
     */
    private void setCacheModel(WebSettings settings, WebViewConfig config) {
        CacheMode cacheMode = config.getCacheMode();
        if (cacheMode != null) {
            switch (cacheMode) {
                case LOAD_CACHE_ELSE_NETWORK:
                    // 如果缓存存在，无论其是否过期，先使用缓存；如果缓存不存在，就使用网络连接。
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    break;
                case LOAD_CACHE_ONLY:
                    // 只使用缓存；如果缓存不存在，就会产生一个错误。
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                    break;
                case LOAD_DEFAULT:
                case LOAD_NORMAL:
                    // LOAD_DEFAULT：先判断缓存是否过期，如果未过期就直接使用，否则使用网络连接
                    // LOAD_NORMAL：同LOAD_DEFAULT
                    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    break;
                case LOAD_NO_CACHE:
                    // 无论其是否过期，一律使用网络连接
                    clearCache();
                    clearFormData();
                    clearHistory();
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setLayoutAlgorithm(WebSettings settings, WebViewConfig config) {
        // Same pattern as setDefaultZoom: only the three listed algorithms are applied, and
        // anything else keeps the current layout.
        LayoutAlgorithm algorithm = config.getLayoutAlgorithm();
        if (algorithm != null) {
            switch (algorithm) {
                case NARROW_COLUMNS:
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                    break;
                case NORMAL:
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                    break;
                case SINGLE_COLUMN:
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Installed on every config call and replaces any earlier listener. With a null callback, the
     * listener ignores downloads.
     */
    private void setDownloadListener(final DownloadCallback downloadCallback) {
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                if (downloadCallback != null) {
                    downloadCallback.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                }
            }
        });
    }

    @Override
    public String getUserAgent() {
        // Reads the live settings, so after config the result includes any appended suffix.
        return webView.getSettings().getUserAgentString();
    }

    @Override
    public void addJSInterface(String name, JSInterface jsInterface) {
        // The base class records the interface, and the page-event loops iterate over that record.
        // The view registration exposes the interface to page script under name.
        super.addJSInterface(name, jsInterface);
        webView.addJavascriptInterface(jsInterface, name);
    }


    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public void goForward() {
        webView.goForward();
    }


    @Override
    public void clearHistory() {
        // Also called from setCacheModel. After clearing, canGoBack reports false until new
        // navigation builds history again.
        webView.clearHistory();
    }

    @Override
    public void clearCache() {
        // Passing true removes disk-cached files as well as the in-memory cache.
        webView.clearCache(true);
    }

    @Override
    public void clearFormData() {
        webView.clearFormData();
    }

    @Override
    public void executeScript(String script, final JSCallback callback) {
        try {
            // The result arrives asynchronously as a JSON-encoded string; a JS string, for
            // example, comes back with quotes. It is cast and passed to callback when one was
            // given. An exception thrown while starting the call is printed and dropped.
            webView.evaluateJavascript(script,new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleResult((String) value);
                }
                private void handleResult(String result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Context getContext() {
        // Returns the view's own context, which differs from the field if newWebView was later
        // called with a different context.
        return webView.getContext();
    }

    @Override
    public float getScale() {
        return webView.getScale();
    }

    @Override
    public void loadContentData(String data, String mimeType, String encode) {
        // With a null base URL the content loads with an about:blank origin, so relative links
        // have no base to resolve against.
        webView.loadDataWithBaseURL(null, data, mimeType, encode, null);
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public void setScrollIndicator(int scrollAxisY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setScrollIndicators exists only from M onward; on older versions the call is
            // skipped.
            webView.setScrollIndicators(scrollAxisY);
        }
    }

    @Override
    public void setCookie(String domain, String key, String value) {
        // Joins key, "=", value and "; " into one cookie string and stores it for domain through
        // the two-argument overload.
        setCookie(domain, StringUtils.join(key, "=", value, "; "));
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public void removeAllCookie() {
        // Cookie calls go to the process-wide CookieManager, not to this view. They therefore
        // affect every X5 WebView in the app.
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void removeSessionCookie() {
        CookieManager.getInstance().removeSessionCookie();
    }

    @Override
    public void setCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
    }

    @Override
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    @Override
    public String getWebViewProperty(String keyName) {
        return null;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }




}
