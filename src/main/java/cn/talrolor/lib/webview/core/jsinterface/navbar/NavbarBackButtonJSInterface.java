/*
 * Points every inherited button method of NavbarRightButtonJSInterface at the back button by
 * overriding getRightButton, which returns null when there is no NavigationBar.
 */
package cn.talrolor.lib.webview.core.jsinterface.navbar;

import android.support.annotation.Keep;

import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationButton;

/**
 * 标题栏返回按钮操作: 与右边按钮的方法相同, 作用于返回按钮
 */
@Keep
public class NavbarBackButtonJSInterface extends NavbarRightButtonJSInterface {

	@Override
	protected NavigationButton getRightButton() {
		NavigationBar navigationBar = findView(NavigationBar.class);
		if (navigationBar != null) return navigationBar.getBackButton();
		return null;
	}
}
