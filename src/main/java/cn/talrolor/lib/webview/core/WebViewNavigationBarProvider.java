/*
 * Supplies the default look of the web view's top navigation bar and the widget that draws it.
 * getNavigationBarConfig returns a style for an opaque bar of height 45 with three parts: a bold,
 * centered black title, a left back button with an icon, and a right-aligned button.
 * createNavigationBar returns a DefaultNavigationBar for the given context.
 */
package cn.talrolor.lib.webview.core;

import android.content.Context;

import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBarConfig;
import cn.talrolor.lib.widget.navigationbar.impl.DefaultNavigationBar;
import cn.talrolor.lib.widget.navigationbar.model.Gravity;
import cn.talrolor.lib.widget.navigationbar.style.NavigationBarStyle;

public class WebViewNavigationBarProvider implements NavigationBarConfig {

    private static final int DEFAULT_HEIGHT = 45;

    @Override
    public NavigationBarStyle getNavigationBarConfig() {
        NavigationBarStyle config = new NavigationBarStyle();

        config.setTransparent(false);
        config.setHeight(DEFAULT_HEIGHT);

        config.getTitle().setVisible(true);
        config.getTitle().setTextSize(16);
        config.getTitle().setTextColor("#000000");
        config.getTitle().setBold(true);
        config.getTitle().setGravity(Gravity.CENTER.getValue());

        // The back button gets top, bottom and left padding of 12 and shows the library's back
        // drawable, while the right button has only right padding and no icon.
        config.getBackButton().setVisible(true);
        config.getBackButton().setWidth(80);
        config.getBackButton().setTextSize(14);
        config.getBackButton().setBold(true);
        config.getBackButton().setTextColor("#000000");
        config.getBackButton().setGravity(Gravity.LEFT.getValue());
        config.getBackButton().setPaddingLeft(12);
        config.getBackButton().setPaddingTop(12);
        config.getBackButton().setPaddingBottom(12);
        config.getBackButton().setIcon(R.drawable.lib_webview_core_btn_back);

        config.getRightButton().setVisible(true);
        config.getRightButton().setWidth(80);
        config.getRightButton().setPaddingRight(12);
        config.getRightButton().setTextSize(14);
        config.getRightButton().setBold(true);
        config.getRightButton().setTextColor("#000000");
        config.getRightButton().setGravity(Gravity.RIGHT.getValue());

        return config;
    }

    @Override
    public NavigationBar createNavigationBar(Context context) {
        return new DefaultNavigationBar(context);
    }


}
