/*
 * Static helpers that map the bar's own Gravity to Android gravity flags and push a
 * NavigationBarStyle onto a NavigationBar. applyStyle sets the height and background, then applies
 * the shared text settings to the title and both buttons; the buttons also get a width and an
 * icon.
 */
package cn.talrolor.lib.widget.navigationbar;

import android.app.Activity;

import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationButton;
import cn.talrolor.lib.widget.navigationbar.api.TitleView;
import cn.talrolor.lib.widget.navigationbar.model.Gravity;
import cn.talrolor.lib.widget.navigationbar.style.NavigationBarStyle;

/**
 * 导航栏工具: 对齐方式转换, 把样式应用到导航栏
 */
public class NavigationUtils {

    public static int toGravity(Gravity gravity) {
        switch (gravity) {
            case LEFT:
                // LEFT and RIGHT are also centered vertically; CENTER, and any other value, falls
                // through to full centering.
                return android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL;
            case RIGHT:
                return android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
            default:
                return android.view.Gravity.CENTER;
        }
    }

    /**
     * 应用样式. 导航栏须已加入父布局, 高度才能生效
     */
    public static void applyStyle(Activity activity, NavigationBar navigationBar, NavigationBarStyle style) {
        navigationBar.setHeight(style.getHeight());
        // The transparent flag overrides backgroundColor, and the string passed is a fully
        // transparent ARGB value.
        navigationBar.setBackgroundColor(style.isTransparent() ? "#00000000" : style.getBackgroundColor());
        applyItem(navigationBar.getTitleView(), style.getTitle());
        applyButton(navigationBar.getBackButton(), style.getBackButton());
        applyButton(navigationBar.getRightButton(), style.getRightButton());
    }

    private static void applyButton(NavigationButton button, NavigationBarStyle.ItemStyle style) {
        applyItem(button, style);
        button.setWidth(style.getWidth());
        // The icon id is passed on as stored, including 0, which is the ItemStyle default and what
        // the factory leaves on the right button.
        button.setImageResource(style.getIcon());
    }

    /**
     * Takes TitleView so that one routine serves the title and, through the NavigationButton
     * subtype, both buttons.
     */
    private static void applyItem(TitleView item, NavigationBarStyle.ItemStyle style) {
        item.setVisiable(style.isVisible());
        item.setFontSize(style.getTextSize());
        item.setFontColor(style.getTextColor());
        item.setBold(style.isBold());
        // The stored int goes through fromValue, so an unknown value such as 5 becomes CENTER.
        item.setGravity(Gravity.fromValue(style.getGravity()));
        item.setLeftPadding(style.getPaddingLeft());
        item.setTopPadding(style.getPaddingTop());
        item.setRightPadding(style.getPaddingRight());
        item.setBottomPadding(style.getPaddingBottom());
    }
}
