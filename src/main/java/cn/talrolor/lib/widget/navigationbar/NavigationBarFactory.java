/*
 * Process-wide singleton that creates DefaultNavigationBar instances and owns one default style.
 * The private constructor fills that style once: a 45 dp bar, a bold 16 sp title, an 80 dp
 * left-aligned back button with an icon and 12 dp padding, and an 80 dp right-aligned right
 * button. Callers only get copies of it through getConfig, so the defaults stay fixed.
 */
package cn.talrolor.lib.widget.navigationbar;

import android.app.Activity;

import cn.talrolor.lib.widget.R;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.impl.DefaultNavigationBar;
import cn.talrolor.lib.widget.navigationbar.model.Gravity;
import cn.talrolor.lib.widget.navigationbar.style.NavigationBarStyle;

/**
 * 原生页面的导航栏: 创建导航栏, 给出默认样式
 */
public class NavigationBarFactory {
    private static final NavigationBarFactory INSTANCE = new NavigationBarFactory();

    private final NavigationBarStyle defaultStyle = new NavigationBarStyle();

    private NavigationBarFactory() {
        // Fields not set here keep ItemStyle's own defaults, such as 14 sp black text and centered
        // gravity.
        defaultStyle.setHeight(45);

        NavigationBarStyle.ItemStyle title = defaultStyle.getTitle();
        title.setTextSize(16);
        title.setBold(true);

        NavigationBarStyle.ItemStyle back = defaultStyle.getBackButton();
        back.setWidth(80);
        back.setBold(true);
        // Stored as the int value; NavigationUtils turns it back into Gravity with fromValue.
        back.setGravity(Gravity.LEFT.getValue());
        back.setPaddingLeft(12);
        back.setPaddingTop(12);
        back.setPaddingBottom(12);
        back.setIcon(R.drawable.lib_widget_navbar_back);

        NavigationBarStyle.ItemStyle right = defaultStyle.getRightButton();
        right.setWidth(80);
        right.setBold(true);
        right.setGravity(Gravity.RIGHT.getValue());
        right.setPaddingRight(12);
    }

    public static NavigationBarFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new bar on each call; the default style is not applied here, and
     * NavigationUtils.applyStyle does that.
     */
    public NavigationBar create(Activity activity) {
        return new DefaultNavigationBar(activity);
    }

    /**
     * 每次返回默认样式的副本, 页面可以随意修改
     */
    public NavigationBarStyle getConfig() {
        return defaultStyle.copy();
    }
}
