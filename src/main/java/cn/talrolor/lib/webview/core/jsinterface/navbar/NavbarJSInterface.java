/*
 * Lets the page change the host's NavigationBar visibility, height in dp and background color.
 * Each method logs its argument and looks up the bar on the calling thread. It then posts only the
 * bar update to the main thread.
 */
package cn.talrolor.lib.webview.core.jsinterface.navbar;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;

/**
 * 标题栏操作
 */
@Keep
public class NavbarJSInterface extends SimpleJSInterface {

	/**
	 * 设置是否可见
	 *
	 * @param visiable 是否可见
	 */
	@JavascriptInterface
	public void setVisiable(final boolean visiable) {
		Logger.info(LogModule.WEBVIEW, "visiable: [%s]", visiable);
		// Without a NavigationBar among the host's items, the call stops after logging.
		final NavigationBar navigationBar = findView(NavigationBar.class);
		if (navigationBar != null) execute(new Runnable() {
			@Override
			public void run() {
				navigationBar.setVisiable(visiable);
			}
		});
	}

	/**
	 * 设置标题栏高度
	 *
	 * @param height 高度(dp)
	 */
	@JavascriptInterface
	public void setHeight(final int height) {
		Logger.info(LogModule.WEBVIEW, "height: [%s]", height);
		final NavigationBar navigationBar = findView(NavigationBar.class);
		if (navigationBar != null) execute(new Runnable() {
			@Override
			public void run() {
				navigationBar.setHeight(height);
			}
		});
	}

	/**
	 * 设置标题栏背景色
	 *
	 * @param argb 背景色
	 */
	@JavascriptInterface
	public void setBackgroundColor(final String argb) {
		Logger.info(LogModule.WEBVIEW, "argb: [%s]", argb);
		final NavigationBar navigationBar = findView(NavigationBar.class);
		if (navigationBar != null) execute(new Runnable() {
			@Override
			public void run() {
				// The color string goes to the bar unchanged, and NavigationBar handles its
				// parsing.
				navigationBar.setBackgroundColor(argb);
			}
		});
	}
}
