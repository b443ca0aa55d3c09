/*
 * Holds process-wide WebView setup in static fields. setup stores the global config and launcher.
 * Other setters and register/add methods collect the navigation-bar config, bridge and plugin
 * classes, JS interface classes keyed by component name, interceptors, history URLs and
 * activities. Each getter returns the live field or collection itself, so callers share and can
 * modify the same objects. Every value stays null or empty until something registers it.
 */
package cn.talrolor.lib.webview.component;

import android.app.Activity;

import cn.talrolor.lib.webview.component.bridge.interceptor.Interceptor;
import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.webview.component.jsinterface.JSInterface;
import cn.talrolor.lib.webview.component.model.WebViewConfig;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView的统一注册，注册Bridge和Plugin
 */

public class WebViewRegistry {
    /**
     * These lists keep registration order and accept duplicates. No method here removes entries,
     * so they only grow unless a caller edits a returned list.
     */
    private static final List<Class<?>> componentClasses = new ArrayList<>();
    private static final List<Class<?>> pluginClasses = new ArrayList<>();
    /**
     * Keyed by component name; registering the same name again replaces the earlier class.
     */
    private static final Map<String, Class<?>> jsInterfaces = new HashMap<>();
    private static final List<Interceptor> interceptors = new ArrayList<>();
    private static final List<String> historyUrls = new ArrayList<>();
    private static final List<Activity> activities = new ArrayList<>();
    private static NavigationBarConfig navigationBar;
    private static WebViewConfig config;
    private static WebViewLauncher launcher;

    /**
     * 注册WebView配置项以及启动器
     * @param config WebView全局配置
     * @param launcher WebView启动器
     */
    public static void setup(WebViewConfig config, WebViewLauncher launcher) {
        // Both values are replaced on each call; before the first call, getLauncher, getInstance
        // and getConfig return null.
        WebViewRegistry.config = config;
        WebViewRegistry.launcher = launcher;
    }

    /**
     * 获得WebView启动器
     * @return WebView启动器
     */
    public static WebViewLauncher getLauncher() {
        return launcher;
    }

    /**
     * 同getLauncher
     */
    public static WebViewLauncher getInstance() {
        // Returns the same field as getLauncher; nothing is created here.
        return launcher;
    }

    /**
     * 获得WebView全局配置
     * @return WebView全局配置
     */
    public static WebViewConfig getConfig() {
        return config;
    }

    /**
     * 获得导航栏配置
     * @return 导航栏配置
     */
    public static NavigationBarConfig getNavigationBar() {
        return navigationBar;
    }

    /**
     * 设置导航栏配置
     * @param navigationBar 导航栏配置
     */
    public static void setNavigationBar(NavigationBarConfig navigationBar) {
        // Set separately from setup, so getNavigationBar stays null until this is called.
        WebViewRegistry.navigationBar = navigationBar;
    }

    /**
     * 注册Bridge组件类
     * @param componentClass
     * @param <T>
     */
    public static <T extends BridgeComponent> void registerBridge(Class<T> componentClass) {
        // Registering the same class twice adds it twice.
        componentClasses.add(componentClass);
    }

    /**
     * 获得所有注册的Bridge组件
     * @return
     */
    public static List<Class<?>> getBridges() {
        // The returned list is the registry's own, so adding to it also registers.
        return componentClasses;
    }

    /**
     * 注册插件组件类
     * @param pluginClass
     * @param <T>
     */
    public static <T extends PluginComponent> void registerPlugin(Class<T> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    /**
     * 获得所有注册的插件组件
     * @return
     */
    public static List<Class<?>> getPlugins() {
        return pluginClasses;
    }

    /**
     * 注册JS接口
     * @param component JS接口调用组件，如WebView
     * @param jsInterfaceClass JS接口
     * @param <T>
     */
    public static <T extends JSInterface> void registerJsInterface(
            String component, Class<T> jsInterfaceClass) {
        // HashMap accepts a null component name as its own key.
        jsInterfaces.put(component, jsInterfaceClass);
    }

    /**
     * 获得原生Native对JS的接口
     * @return 原生Native对JS的接口Map
     */
    public static Map<String, Class<?>> getJsInterfaces() {
        return jsInterfaces;
    }

    /**
     * 添加拦截器
     * @param interceptor 请求拦截器
     */
    public static void addInterceptor(Interceptor interceptor) {
        // Interceptors stay in the order they were added.
        interceptors.add(interceptor);
    }

    /**
     * 获得请求拦截列表
     * @return 请求拦截列表
     */
    public static List<Interceptor> getInterceptors() {
        return interceptors;
    }

	  /**
     * 返回缓存的浏览历史
     * @return 浏览历史
     */
    public static List<String> getHistoryUrls() {
        return historyUrls;
    }

    /**
     * 缓存新的历史数据
     * @param url 访问地址
     */
    public static void addHistoryUrl(String url) {
        // History is one list for the whole process, shared by every caller rather than kept per
        // WebView.
        historyUrls.add(url);
    }

    /**
     * 添加Activity
     * @param activity Activity
     */
    public static void addActivity(Activity activity) {
        // Activities are held by strong reference in a static list.
        activities.add(activity);
    }

    /**
     * 获得Activities
     * @return Activity列表
     */
    public static List<Activity> getActivities() {
        return activities;
    }
}
