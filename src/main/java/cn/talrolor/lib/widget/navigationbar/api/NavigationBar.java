/*
 * Contract for a navigation bar that exposes its three parts and bar-level settings. Being a
 * NavigationItem lets a host find it among its items by type, as NavbarJSMethod does.
 */
package cn.talrolor.lib.widget.navigationbar.api;

import android.view.View;

/**
 * 导航栏: 返回按钮、标题、右侧按钮. 尺寸和边距单位为dp, 颜色为"#..."字符串
 */
public interface NavigationBar extends NavigationItem {

    NavigationButton getBackButton();

    NavigationButton getRightButton();

    TitleView getTitleView();

    void setVisiable(boolean visiable);

    void setHeight(int height);

    void setLeftPadding(int padding);

    void setRightPadding(int padding);

    void setTopPadding(int padding);

    void setBottomPadding(int padding);

    /**
     * argb is a color string such as #FFFFFF.
     */
    void setBackgroundColor(String argb);

    View getView();
}
