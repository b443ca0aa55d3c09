/*
 * Relays JSEvents from the default EventBus into its page by calling lib.eventBus.onEventCallback,
 * and stays subscribed from host creation until host destruction.
 */
package cn.talrolor.lib.webview.core.jsmethod;

import android.net.Uri;
import android.support.annotation.Keep;

import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.webview.core.model.JSEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * eventBus接口的回调: 页面发出的事件交给每个打开的页面 lib.eventBus.onEventCallback(name, data)
 */
@Keep
public class CommonJSMethod extends PluginComponent {

    @Override
    public void onControllerCreate(WebViewHost host, Uri uri, long eventId) {
        super.onControllerCreate(host, uri, eventId);
        // Every instance registers, so one post reaches each open page.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onControllerDestroy() {
        super.onControllerDestroy();
        // Unregistering is required here, or the instance would keep receiving events for a closed
        // page.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onReceiveEvent(JSEvent event) {
        // Name and data are JSON-encoded so they arrive as quoted, escaped JS string literals; for
        // example, a"b becomes "a\"b".
        executeScript("lib.eventBus.onEventCallback(%s, %s);",
                JsonUtils.toJsonString(event.getName()), JsonUtils.toJsonString(event.getData()));
    }
}
