/*
 * Lets page JavaScript restyle the navigation bar's title. Every setter logs its argument and
 * fetches the TitleView through getTitleView. It then defers the one matching TitleView call into
 * a Runnable passed to execute. The view is found again on each call through findView, so nothing
 * is kept between calls and they may arrive in any order. The setters match the right-button
 * bridge minus width and image, and without a NavigationBar a request is only logged.
 */
package cn.talrolor.lib.webview.core.jsinterface.navbar;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.TitleView;
import cn.talrolor.lib.widget.navigationbar.model.Gravity;

/**
 * 标题栏标题操作
 */
@Keep
public class NavbarTitleJSInterface extends SimpleJSInterface {

	/**
	 * 设置是否可见
	 *
	 * @param visiable 是否可见
	 */
	@JavascriptInterface
	public void setVisiable(final boolean visiable) {
		Logger.info(LogModule.WEBVIEW, "visiable: [%s]", visiable);
		// Resolved before execute and captured by the Runnable; a null result means no
		// NavigationBar, and the call then does nothing after logging.
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				// Visibility is the only state change here; padding, colours and text set earlier
				// are not touched by hiding the title.
				titleView.setVisiable(visiable);
			}
		});
	}

	/**
	 * 设置左边距
	 *
	 * @param value 左边距
	 */
	@JavascriptInterface
	public void setLeftPadding(final int value) {
		Logger.info(LogModule.WEBVIEW, "value: [%s]", value);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				// Sets only the left side; each side has its own bridge call, and values are
				// passed as given with no range check.
				titleView.setLeftPadding(value);
			}
		});
	}

	/**
	 * 设置右边距
	 *
	 * @param value 右边距
	 */
	@JavascriptInterface
	public void setRightPadding(final int value) {
		Logger.info(LogModule.WEBVIEW, "value: [%s]", value);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				titleView.setRightPadding(value);
			}
		});
	}

	/**
	 * 设置上边距
	 *
	 * @param value 上边距
	 */
	@JavascriptInterface
	public void setTopPadding(final int value) {
		Logger.info(LogModule.WEBVIEW, "value: [%s]", value);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				titleView.setTopPadding(value);
			}
		});
	}

	/**
	 * 设置下边距
	 *
	 * @param value 下边距
	 */
	@JavascriptInterface
	public void setBottomPadding(final int value) {
		Logger.info(LogModule.WEBVIEW, "value: [%s]", value);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				titleView.setBottomPadding(value);
			}
		});
	}

	/**
	 * 设置标题的背景色
	 *
	 * @param argb 标题的背景色
	 */
	@JavascriptInterface
	public void setBackgroundColor(final String argb) {
		Logger.info(LogModule.WEBVIEW, "argb: [%s]", argb);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				// The colour string is passed unparsed, so any format check belongs to
				// TitleView.setBackgroundColor, not this bridge.
				titleView.setBackgroundColor(argb);
			}
		});
	}

	/**
	 * 设置标题的文字
	 *
	 * @param text 标题的文字
	 */
	@JavascriptInterface
	public void setText(final String text) {
		Logger.info(LogModule.WEBVIEW, "text: [%s]", text);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				// The text goes to TitleView exactly as received from JavaScript, with no trimming
				// or length limit here.
				titleView.setText(text);
			}
		});
	}

	/**
	 * 设置标题的字体颜色
	 *
	 * @param argb 标题的字体颜色
	 */
	@JavascriptInterface
	public void setFontColor(final String argb) {
		Logger.info(LogModule.WEBVIEW, "argb: [%s]", argb);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				titleView.setFontColor(argb);
			}
		});
	}

	/**
	 * 设置标题的字体大小
	 *
	 * @param size 标题的字体大小
	 */
	@JavascriptInterface
	public void setFontSize(final int size) {
		Logger.info(LogModule.WEBVIEW, "size: [%s]", size);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				// The size is the raw int from the script; no unit conversion happens at this
				// layer.
				titleView.setFontSize(size);
			}
		});
	}

	/**
	 * 设置标题的字体加粗
	 *
	 * @param bold 标题的字体加粗
	 */
	@JavascriptInterface
	public void setBold(final boolean bold) {
		Logger.info(LogModule.WEBVIEW, "bold: [%s]", bold);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				titleView.setBold(bold);
			}
		});
	}

	/**
	 * 设置标题的对齐方式
	 *
	 * @param gravity 标题的对齐方式
	 */
	@JavascriptInterface
	public void setGravity(final int gravity) {
		Logger.info(LogModule.WEBVIEW, "gravity: [%s]", gravity);
		final TitleView titleView = getTitleView();
		if (titleView != null) execute(new Runnable() {
			@Override
			public void run() {
				// The int is mapped by Gravity.fromValue inside the Runnable, so the mapping runs
				// only when a title view exists.
				titleView.setGravity(Gravity.fromValue(gravity));
			}
		});
	}

	/**
	 * Private and looked up again on every call, returning null when findView finds no
	 * NavigationBar; unlike the right-button bridge, a subclass cannot redirect the target.
	 */
	private TitleView getTitleView() {
		NavigationBar navigationBar = findView(NavigationBar.class);
		if (navigationBar != null) return navigationBar.getTitleView();
		return null;
	}

}
