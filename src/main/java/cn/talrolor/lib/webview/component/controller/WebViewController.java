/*
 * Base WebViewService that owns the page's components and fans lifecycle calls out to them. On
 * host creation it instantiates each JS interface, bridge and plugin class registered in
 * WebViewRegistry and adds them to its collections, then attaches and creates every component,
 * including any added before. Later lifecycle calls and activity results go to each component in a
 * fixed order: JS interfaces, then bridges, then plugins. config hands each cookie to setCookie.
 */
package cn.talrolor.lib.webview.component.controller;

import android.content.Intent;
import android.net.Uri;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewComponent;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;
import cn.talrolor.lib.webview.component.filechooser.DefaultFileChooser;
import cn.talrolor.lib.webview.component.jsinterface.JSInterface;
import cn.talrolor.lib.webview.component.model.WebViewConfig;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;
import cn.talrolor.lib.webview.component.video.VideoContainerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * WebViewService的公共部分: 保存拦截器、JS接口、插件、文件选择和视频容器;
 * 宿主创建时按WebViewRegistry创建各组件, 并把宿主的生命周期转给它们
 */
public abstract class WebViewController implements WebViewService {
    /**
     * Bridges, kept in the order they were added; the getters return these live collections, so
     * caller changes affect which components get lifecycle calls.
     */
    private final List<BridgeComponent> uriInterceptors = new ArrayList<>();
    private final List<PluginComponent> jsMethods = new ArrayList<>();
    /**
     * Keyed by JS name in insertion order; adding a name again replaces the earlier interface,
     * which then receives no further lifecycle calls.
     */
    private final Map<String, JSInterface> jsInterfaces = new LinkedHashMap<>();
    private DefaultFileChooser fileChooser;
    private VideoContainerFactory videoContainerFactory;

    /**
     * 写入配置中的Cookie
     */
    @Override
    public void config(WebViewConfig config) {
        for (Map.Entry<String, String> cookie : config.getCookies().entrySet()) {
            // Every cookie in the config goes to the single cookie domain the config gives.
            setCookie(config.getCookieDomain(), cookie.getKey(), cookie.getValue());
        }
    }

    @Override
    public void addUriInterceptor(BridgeComponent interceptor) {
        uriInterceptors.add(interceptor);
    }

    @Override
    public List<BridgeComponent> getUriInterceptors() {
        return uriInterceptors;
    }

    @Override
    public List<PluginComponent> getJSMethods() {
        return jsMethods;
    }

    @Override
    public Map<String, JSInterface> getJSInterfaces() {
        return jsInterfaces;
    }

    @Override
    public void addJSInterface(String name, JSInterface jsInterface) {
        jsInterfaces.put(name, jsInterface);
    }

    @Override
    public void setFileChooser(DefaultFileChooser fileChooser) {
        this.fileChooser = fileChooser;
    }

    @Override
    public DefaultFileChooser getFileChooser() {
        return fileChooser;
    }

    @Override
    public void setVideoContainerFactory(VideoContainerFactory factory) {
        this.videoContainerFactory = factory;
    }

    @Override
    public VideoContainerFactory getVideoContainerFactory() {
        return videoContainerFactory;
    }

    @Override
    public void onControllerCreate(WebViewHost host, Uri uri, long eventId) {
        // Instantiates each registered class; one that cannot be created is logged and skipped,
        // and the rest still load. The collections are not cleared, so running this twice would
        // add a second set of components.
        for (Map.Entry<String, Class<?>> entry : WebViewRegistry.getJsInterfaces().entrySet()) {
            JSInterface jsInterface = create(entry.getValue());
            if (jsInterface != null) addJSInterface(entry.getKey(), jsInterface);
        }
        for (Class<?> bridgeClass : WebViewRegistry.getBridges()) {
            BridgeComponent bridge = create(bridgeClass);
            if (bridge != null) addUriInterceptor(bridge);
        }
        for (Class<?> pluginClass : WebViewRegistry.getPlugins()) {
            PluginComponent plugin = create(pluginClass);
            if (plugin != null) jsMethods.add(plugin);
        }
        // Attaching happens only after all three kinds exist, so components can reach each other
        // through the service during their onControllerCreate.
        for (WebViewComponent component : components()) {
            component.attach(this);
            component.onControllerCreate(host, uri, eventId);
        }
    }

    @Override
    public void onControllerStart(WebViewHost host) {
        for (WebViewComponent component : components()) component.onControllerStart(host);
    }

    @Override
    public void onControllerStop(WebViewHost host) {
        for (WebViewComponent component : components()) component.onControllerStop(host);
    }

    @Override
    public void onControllerDestroy() {
        for (WebViewComponent component : components()) component.onControllerDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WebViewComponent component : components()) component.onActivityResult(requestCode, resultCode, data);
    }

    private List<WebViewComponent> components() {
        // Builds a fresh list on each call, so a component changing the collections during a
        // lifecycle call does not disturb the loop in progress.
        List<WebViewComponent> components = new ArrayList<WebViewComponent>(jsInterfaces.values());
        components.addAll(uriInterceptors);
        components.addAll(jsMethods);
        return components;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(Class<?> componentClass) {
        try {
            // newInstance needs an accessible no-argument constructor; an abstract class, a
            // missing constructor or a constructor exception ends up in the catch.
            return (T) componentClass.newInstance();
        } catch (Exception e) {
            Logger.error(LogModule.WEBVIEW, e, "Can not create [%s]", componentClass.getName());
            return null;
        }
    }
}
