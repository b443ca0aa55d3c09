/*
 * Forwards native tab clicks into the hosted web page. Creating the controller registers the
 * component on the default EventBus, and destroying it unregisters. Each TabClickEvent whose event
 * id matches this component's id is mapped by tab type to a call on the page's lib.appTab
 * callbacks through executeScript.
 */
package com.gardevik.appproduct.jsmethod;

import android.net.Uri;
import android.support.annotation.Keep;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;

import com.gardevik.appproduct.model.TabClickEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Keep
public class AppTabJSMethod extends PluginComponent {

    @Override
    public void onControllerCreate(WebViewHost viewHost, Uri uri, long eventId) {
        super.onControllerCreate(viewHost, uri, eventId);
        // Registering here must be paired with the unregister in onControllerDestroy. EventBus
        // rejects a second register of the same object and keeps delivering to a registered one.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onControllerDestroy() {
        super.onControllerDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onReceiveTabClickEvent(TabClickEvent event) {
        // Every registered tab component receives every TabClickEvent. Comparing ids limits the
        // script call to the page the click was aimed at.
        if (event.getEventId() == getEventId()) {
            Logger.info(LogModule.APP, "Receive TabClickEvent, event: [%s]", event);
            switch (event.getTabType()) {
                case HOME:
                    onHomeTabClickCallback();
                    break;

                case MSG:
                    onMsgTabClickCallback();
                    break;

                case ME:
                    onMeTabClickCallback();
                    break;

                // Tab types other than HOME, MSG and ME are ignored.
                default:
                    break;
            }
        }
    }

    public void onHomeTabClickCallback() {
        executeScript("lib.appTab.onHomeTabClickCallback();");
    }

    public void onMsgTabClickCallback() {
        executeScript("lib.appTab.onMsgTabClickCallback();");
    }

    public void onMeTabClickCallback() {
        executeScript("lib.appTab.onMeTabClickCallback();");
    }
}
