/*
 * Base for page-facing interfaces that adds helpers for their @JavascriptInterface methods.
 * execute moves work onto the main thread, and the lookups find the host's Activity, its
 * navigation items and the page's plugins. canPerformClickAction throttles repeated actions per
 * name. The lookups go through getController() and getService() and return null once those are
 * gone.
 */
package cn.talrolor.lib.webview.component.jsinterface;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import cn.talrolor.lib.util.utils.ThreadUtils;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.widget.navigationbar.api.NavigationItem;

import java.util.HashMap;
import java.util.Map;

/**
 * JS接口的常用能力: 主线程执行、查找宿主的导航项和插件、防重复点击
 */
public abstract class SimpleJSInterface extends JSInterface {
    /**
     * Window in milliseconds of SystemClock.elapsedRealtime, used by canPerformClickAction.
     */
    private static final long CLICK_INTERVAL = 500L;
    /**
     * Last accepted time per action name, so each action is throttled separately.
     */
    private final Map<String, Long> lastClickTimes = new HashMap<>();

    /**
     * 页面在JS线程调用接口, 界面操作须转到主线程
     */
    protected void execute(Runnable runnable) {
        ThreadUtils.runOnUiThread(runnable);
    }

    public FragmentActivity getActivity() {
        WebViewHost controller = getController();
        return controller != null ? controller.getActivity() : null;
    }

    /**
     * 查找宿主中指定类型的导航项(如NavigationBar)
     */
    protected <T> T findView(Class<T> viewClass) {
        WebViewHost controller = getController();
        if (controller != null) {
            for (NavigationItem item : controller.getNavigationItems()) {
                // The first match in host order wins, and subclasses of viewClass match too.
                if (viewClass.isInstance(item)) return viewClass.cast(item);
            }
        }
        return null;
    }

    /**
     * 查找本页面中指定类型的插件, 用于回调页面
     */
    public <T extends PluginComponent> T findJSMethod(Class<T> methodClass) {
        if (getService() != null) {
            for (PluginComponent method : getService().getJSMethods()) {
                // Returns the first plugin, in getJSMethods order, that is methodClass or a
                // subclass of it.
                if (methodClass.isInstance(method)) return methodClass.cast(method);
            }
        }
        return null;
    }

    /**
     * 同一操作在间隔内只响应一次
     * @param action 操作名称
     */
    protected boolean canPerformClickAction(String action) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastClickTimes.get(action);
        // Rejected calls keep the old time, so the window counts from the last accepted call:
        // accepted at 1000, then 1300 is rejected (300 < 500) and 1600 is accepted (600).
        if (last != null && now - last < CLICK_INTERVAL) return false;
        lastClickTimes.put(action, now);
        return true;
    }

    /**
     * @return 宿主已销毁或其Activity已结束时为true, 结果不再回调页面
     */
    protected boolean isWebViewDetached() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing();
    }
}
