/*
 * Connects the native navigation bar's buttons to the page when the controller is created. The
 * back button asks the current controller to handle back with false, and the right button runs a
 * script callback in the page. Each NavigationBar among the host's navigation items gets both
 * listeners, and other item types are skipped.
 */
package cn.talrolor.lib.webview.core.jsmethod;

import android.net.Uri;
import android.support.annotation.Keep;
import android.view.View;

import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationItem;

/**
 * 导航栏按钮: 返回按钮关闭本页面, 右边按钮回调 lib.navbar_right_button.onClick()
 */
@Keep
public class NavbarJSMethod extends PluginComponent {

    @Override
    public void onControllerCreate(final WebViewHost host, Uri uri, long eventId) {
        // The base class runs first; the listeners below do not capture host and call
        // getController() at click time instead.
        super.onControllerCreate(host, uri, eventId);
        for (NavigationItem item : host.getNavigationItems()) {
            if (!(item instanceof NavigationBar)) continue;
            NavigationBar navigationBar = (NavigationBar) item;
            navigationBar.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The controller is looked up at click time, so a click that finds no
                    // controller does nothing.
                    WebViewHost controller = getController();
                    if (controller != null) controller.handleBack(false);
                }
            });
            navigationBar.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeScript("lib.navbar_right_button.onClick();");
                }
            });
        }
    }
}
