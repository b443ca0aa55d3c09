/*
 * Forwards page lifecycle notices (new page, start, layer dismissed) to the matching lib.page
 * callbacks in the page script.
 */
package cn.talrolor.lib.webview.core.jsmethod;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.webview.core.model.NewPageParameter;

/**
 * page接口的回调: lib.page.*
 */
@Keep
public class PageJSMethod extends PluginComponent {

    public void onNewPage(NewPageParameter parameter) {
        // The parameter is serialized to JSON, that text is serialized once more, and the second
        // result fills the %s placeholder.
        executeScript("lib.page.onNewPage(%s);", JsonUtils.toJsonString(JsonUtils.toJsonString(parameter)));
    }

    public void onStart() {
        executeScript("lib.page.onStart();");
    }

    public void onLayerDismissed() {
        executeScript("lib.page.onLayerDismissed();");
    }
}
