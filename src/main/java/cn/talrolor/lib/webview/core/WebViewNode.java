/*
 * Start-up hook for the web view module, found by the router as a LifecycleNode. In the main
 * process, onCreate builds a WebViewConfig from the user agent, cookie domain, stored cookies, a
 * zoom level chosen by screen density and a download callback. It installs that config with
 * WebViewNavigator as the launcher, then registers bridges, named JS interfaces and plugins, and
 * sets the navigation bar provider. WebViewNavigator chooses a landscape or default web activity
 * from the URL. Both openUrl and shareContent then launch through goLoginPage, which clears the
 * user session when the target is the login URL.
 */
package cn.talrolor.lib.webview.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.cookie.CookieUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.ApkInstaller;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewLauncher;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.component.bridge.interceptor.Interceptor;
import cn.talrolor.lib.webview.component.download.DownloadCallback;
import cn.talrolor.lib.webview.component.model.WebViewConfig;
import cn.talrolor.lib.webview.component.model.ZoomLevel;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.activity.LandScapeActivity;
import cn.talrolor.lib.webview.core.bridge.BaseBridge;
import cn.talrolor.lib.webview.core.bridge.CommonBridge;
import cn.talrolor.lib.webview.core.bridge.DefaultBridge;
import cn.talrolor.lib.webview.core.bridge.ExtendedBridge;
import cn.talrolor.lib.webview.core.jsinterface.auth.AuthJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.debug.DebugJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.event.EventJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.loading.LoadingJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.navbar.NavbarBackButtonJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.navbar.NavbarJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.navbar.NavbarRightButtonJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.navbar.NavbarTitleJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.page.PageJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.statusbar.StatusbarJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.system.AppSystemJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.toast.ToastJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.videoplayer.VideoPlayerJSInterface;
import cn.talrolor.lib.webview.core.jsmethod.CommonJSMethod;
import cn.talrolor.lib.webview.core.jsmethod.DefaultJSMethod;
import cn.talrolor.lib.webview.core.jsmethod.ExtendedJSMethod;
import cn.talrolor.lib.webview.core.jsmethod.NavbarJSMethod;
import cn.talrolor.lib.webview.core.jsmethod.PageJSMethod;

import com.sankuai.waimai.router.annotation.RouterService;

import java.util.Map;

@RouterService(interfaces = LifecycleNode.class)
public class WebViewNode extends EmptyLifecycleNode {

    @Override
    public void onCreate(Application application, String procName, boolean mainProcess) {
        super.onCreate(application, procName, mainProcess);
        // Other processes return right after the superclass call, so the registry is set up only
        // in the main process.
        if (!mainProcess) return;

        Logger.info(LogModule.WEBVIEW, "WebViewNode begin initialization");
        long startTime = System.currentTimeMillis();

        configWebView();

        registerComponents();

        WebViewRegistry.setNavigationBar(new WebViewNavigationBarProvider());

        // Elapsed milliseconds from before configWebView to after the navigation bar provider is
        // set, logged as a string.
        long costTime = System.currentTimeMillis() - startTime;

        Logger.info(LogModule.WEBVIEW, "WebViewNode complete initialization, it takes [%s] MS", String.valueOf(costTime));
    }

    private void configWebView() {
        // The builder collects the settings, and cookies and zoom are added before build.
        // WebViewRegistry.setup then receives the finished config together with a new
        // WebViewNavigator.
        WebViewConfig.Builder builder = new WebViewConfig.Builder();
        builder.setUserAgent(DomainManager.getUserAgent())
                .setCookieDomain(DomainManager.getCookieDomain())
                .setDownloadCallback(new DownloadListener2());

        setCookies(builder);
        setDefaultZoom(builder);

        WebViewConfig config = builder.build();
        WebViewRegistry.setup(config, new WebViewNavigator());
    }


    private void registerComponents() {

        // Bridges and plugins are registered by class alone, while each JS interface below is
        // registered under the name string given with it.
        WebViewRegistry.registerBridge(ExtendedBridge.class);
        WebViewRegistry.registerBridge(CommonBridge.class);
        WebViewRegistry.registerBridge(BaseBridge.class);
        WebViewRegistry.registerBridge(DefaultBridge.class);

        // 注册JS接口
        WebViewRegistry.registerJsInterface("navbar", NavbarJSInterface.class);
        WebViewRegistry.registerJsInterface("navbar_title", NavbarTitleJSInterface.class);
        WebViewRegistry.registerJsInterface("navbar_back_button", NavbarBackButtonJSInterface.class);
        WebViewRegistry.registerJsInterface("navbar_right_button", NavbarRightButtonJSInterface.class);
        WebViewRegistry.registerJsInterface("page", PageJSInterface.class);
        WebViewRegistry.registerJsInterface("appStatusbar", StatusbarJSInterface.class);
        WebViewRegistry.registerJsInterface("appSystem", AppSystemJSInterface.class);
        WebViewRegistry.registerJsInterface("eventBus", EventJSInterface.class);
        WebViewRegistry.registerJsInterface("toast", ToastJSInterface.class);
        WebViewRegistry.registerJsInterface("auth", AuthJSInterface.class);
        WebViewRegistry.registerJsInterface("appVideoPlayer", VideoPlayerJSInterface.class);
        WebViewRegistry.registerJsInterface("appDebug", DebugJSInterface.class);
        WebViewRegistry.registerJsInterface("appLoading", LoadingJSInterface.class);

        // 注册JS方法
        WebViewRegistry.registerPlugin(NavbarJSMethod.class);
        WebViewRegistry.registerPlugin(CommonJSMethod.class);
        WebViewRegistry.registerPlugin(ExtendedJSMethod.class);
        WebViewRegistry.registerPlugin(DefaultJSMethod.class);
        WebViewRegistry.registerPlugin(PageJSMethod.class);
    }

    /**
     * Copies each cookie from CookieUtils for the app context into the builder, key to value. An
     * empty map adds nothing.
     */
    private void setCookies(WebViewConfig.Builder builder) {
        Map<String, String> serverCookieMap = CookieUtils.getCookies(AppContextHolder.get());
        for (Map.Entry<String, String> entry : serverCookieMap.entrySet()) {
            builder.putCookie(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Density metrics come from the current activity's display when the stack has one, and
     * otherwise from the application resources. Traced: 240 dpi (HIGH), 320 dpi (XHIGH) and 213
     * dpi (TV) give FAR, 160 dpi gives MEDIUM and 120 dpi gives CLOSE. Any other density, for
     * example 480, falls through to MEDIUM.
     */
    private void setDefaultZoom(WebViewConfig.Builder builder) {
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = ActivityStack.getInstance().currentActivity();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } else {
            // setTo copies the resource metrics into the local object, so both branches leave
            // their result in metrics.
            metrics.setTo(AppContextHolder.get().getResources().getDisplayMetrics());
        }

        int densityDpi = metrics.densityDpi;
        if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            builder.setZoomLevel(ZoomLevel.FAR);
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            builder.setZoomLevel(ZoomLevel.MEDIUM);
        } else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            builder.setZoomLevel(ZoomLevel.CLOSE);
        } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            builder.setZoomLevel(ZoomLevel.FAR);
        } else if (densityDpi == DisplayMetrics.DENSITY_TV) {
            builder.setZoomLevel(ZoomLevel.FAR);
        } else {
            builder.setZoomLevel(ZoomLevel.MEDIUM);
        }
    }

    /**
     * Launcher installed by configWebView. openUrl and shareContent build the web activity intent,
     * and addCookie sends the user to the H5 login page.
     */
    private static class WebViewNavigator implements WebViewLauncher {
        @Override
        public void openUrl(Context context, String url) {
            try {
                Activity activity=ActivityStack.getInstance().currentActivity();
                Intent intent;
                // A URL containing "horizontal" anywhere, in the path or in the query such as
                // "?mode=horizontal", opens LandScapeActivity. Every other URL opens
                // DefaultWebViewActivity.
                if(url.contains("horizontal")){
                    intent = new Intent(context, LandScapeActivity.class);
                }else{
                    intent = new Intent(context, DefaultWebViewActivity.class);
                }

                // A "type" query parameter, when present, is copied into the intent as a string.
                // The full url is added as the "url" extra whether or not it has one.
                Map map= StringUtils.getUrlParams(url);
                if (map!=null && null!=map.get("type")) {
                    Log.d("拼接的参数",""+(String) map.get("type"));
                    intent.putExtra("type", "" + (String) map.get("type"));
                }
                intent.putExtra("url", url);


                // Launches from the current activity if there is one, otherwise from the given
                // context. Any exception thrown here, including one from a null url at contains,
                // is caught and printed and does not reach the caller.
                goLoginPage(url,activity != null ? activity : context,intent);
            }catch (Exception e){
                e.printStackTrace();
            }

        }


        @Override
        public void shareContent(Context context, String url,String type,String id) {
            Activity activity=ActivityStack.getInstance().currentActivity();

            Intent intent;
            if(url.contains("horizontal")){
                intent = new Intent(context, LandScapeActivity.class);
            }else{
                intent = new Intent(context, DefaultWebViewActivity.class);
            }

            intent.putExtra("url", url);
            intent.putExtra("type", type);
            intent.putExtra("id", id);

            goLoginPage(url,activity != null ? activity : context,intent);

        }


        @Override
        public boolean checkPermission(Activity activity) {
            if (activity instanceof AbstractWebViewActivity) {
                return true;
            }
            return false;
        }

        @Override
        public String getPageUrl(Activity activity) {
            if (activity instanceof AbstractWebViewActivity) {
                return ((AbstractWebViewActivity) activity).getCurrentUrl();
            }
            return null;
        }

        @Override
        public void addCookie(String type,String id) {
            Activity activity = ActivityStack.getInstance().currentActivity();
            if (activity != null && WebViewRegistry.getLauncher().checkPermission(activity)) {
                Logger.info(LogModule.NETWORK, "Goto login page");
                ActivityStack.getInstance().finishAll();
                WebViewRegistry.getLauncher().shareContent(AppContextHolder.get(), DomainManager.getH5LoginUrl(),type,id);
            } else {
                Logger.info(LogModule.NETWORK, "Goto login page");
                ActivityStack.getInstance().finishAll();
                WebViewRegistry.getLauncher().shareContent(AppContextHolder.get(), DomainManager.getH5LoginUrl(),type,id);
            }
            // The user id and auth token are cleared only after the login launch has been
            // requested.
            UserSession.setUserId("");
            UserSession.setAuthToken("");
        }
    }

    /**
     * Download callback set in configWebView. After logging the url, mime type and length, it
     * passes every download, whether or not the URL ends in ".apk", to ApkInstaller.download with
     * the app context and the flag true.
     */
    private static class DownloadListener2 implements DownloadCallback {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Logger.info(LogModule.WEBVIEW, "Download url: [%s], mimetype: [%s], contentLength: [%s]", url, mimetype, contentLength);


            if (url.endsWith(".apk")) {
                ApkInstaller.download(AppContextHolder.get(), url, true);
            } else {
                ApkInstaller.download(AppContextHolder.get(), url, true);
            }
        }
    }

    private static class JsInterceptor implements Interceptor {

        // JS from a host other than the H5 domain is rejected
        @Override
        public boolean isAllowed(Uri sourceUrl, String js) {
            // A null source URL or a URL with no host skips the check and is allowed. The host
            // comparison is exact, so a subdomain of the H5 domain counts as a different host and
            // is rejected.
            if (sourceUrl != null) {
                String host = sourceUrl.getHost();
                String h5Domain = DomainManager.getH5Domain();
                if (host != null && !host.equals(h5Domain)) {
                    Logger.warn(LogModule.WEBVIEW, "JS was intercepted, sourceURL: [%s], js: [%s]", sourceUrl, js);
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Starts the intent from the given context. A non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK, because Android requires a new task when an activity is started from
     * outside an activity.
     */
    private static void goLoginPage(String url,Context activity,Intent intent) {

        if(!(activity instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (DomainManager.isLoginUrl(url)) {

            // These extras overwrite any "type" or "id" that openUrl or shareContent already put
            // on the intent.
            intent.putExtra("type", "login");
            intent.putExtra("id", "login");
            //这个地方退出登录
            UserSession.setAuthToken("");
            // The token, user info, login flag and user id are all cleared before startActivity,
            // so the login page starts with an empty session.
            UserSession.setUserInfo("");
            UserSession.setLogin("");
            UserSession.setUserId("");
            activity.startActivity(intent);

            // The bottom slide-in and slide-out animations apply only when launching from an
            // Activity, because an application context cannot override transitions.
            if (activity instanceof Activity)
                ((Activity) activity).overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_bottom_out);
        } else {

            activity.startActivity(intent);
        }

    }

}
