/*
 * Base class for JS interfaces, bridges and plugins. The service first calls attach with itself,
 * then forwards host lifecycle calls; onControllerCreate records the host and this page's event
 * id, and onControllerDestroy clears the host again, while start, stop and activity results do
 * nothing by default.
 */
package cn.talrolor.lib.webview.component;

import android.content.Intent;
import android.net.Uri;

import cn.talrolor.lib.webview.component.service.WebViewService;

/**
 * JS接口、Bridge和插件的共同基类: WebViewService创建后交给它自己, 再把宿主的生命周期转给它
 */
public abstract class WebViewComponent {
    private WebViewService service;
    private WebViewHost controller;
    private long eventId;

    /**
     * 由WebViewService在创建组件后调用
     */
    public void attach(WebViewService service) {
        this.service = service;
    }

    public WebViewService getService() {
        return service;
    }

    /**
     * @return 宿主, 宿主销毁后为null
     */
    public WebViewHost getController() {
        return controller;
    }

    /**
     * @return 本页面的事件标识, 用于匹配发给本页面的事件
     */
    public long getEventId() {
        return eventId;
    }

    /**
     * Subclasses that override this or onControllerDestroy should call super, or the host and
     * event id are not kept or released.
     */
    public void onControllerCreate(WebViewHost host, Uri uri, long eventId) {
        this.controller = host;
        this.eventId = eventId;
    }

    public void onControllerStart(WebViewHost host) {
    }

    public void onControllerStop(WebViewHost host) {
    }

    public void onControllerDestroy() {
        controller = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
