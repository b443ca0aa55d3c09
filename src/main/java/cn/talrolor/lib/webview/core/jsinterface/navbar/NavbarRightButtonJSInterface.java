/*
 * Lets page JavaScript restyle the navigation bar's right-hand button. Each setter logs its
 * argument and resolves the button through getRightButton. If a button exists, the setter wraps
 * the one matching NavigationButton call in a Runnable handed to execute. getRightButton runs
 * findView on every call, so no state is cached and the calls need no particular order. When no
 * NavigationBar is found, the request is logged and then dropped with no signal back to the
 * script.
 */
package cn.talrolor.lib.webview.core.jsinterface.navbar;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationButton;
import cn.talrolor.lib.widget.navigationbar.model.Gravity;

/**
 * 标题栏右边按钮操作
 */
@Keep
public class NavbarRightButtonJSInterface extends SimpleJSInterface {

	/**
	 * 设置是否可见
	 *
	 * @param visiable 是否可见
	 */
	@JavascriptInterface
	public void setVisiable(final boolean visiable) {
		// The WebView calls bridge methods on its own background thread, so only the lookup runs
		// here and the view change is deferred through execute.
		Logger.info(LogModule.WEBVIEW, "visiable: [%s]", visiable);
		// The button is resolved now, before execute, and captured by the Runnable; null means no
		// NavigationBar was found, and the whole call is then ignored after logging.
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setVisiable(visiable);
			}
		});
	}

	/**
	 * 设置按钮宽度
	 *
	 * @param width 按钮宽度
	 */
	@JavascriptInterface
	public void setWidth(final int width) {
		Logger.info(LogModule.WEBVIEW, "width: [%s]", width);
		final NavigationButton button = getRightButton();
		// The width is forwarded as the raw int from JavaScript, with no range check or unit
		// conversion at this layer.
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setWidth(width);
			}
		});
	}

	/**
	 * 设置按钮左边距
	 *
	 * @param value 左边距
	 */
	@JavascriptInterface
	public void setLeftPadding(final int value) {
		Logger.info(LogModule.WEBVIEW, "value: [%s]", value);
		final NavigationButton button = getRightButton();
		// Each padding setter changes one side only, so a script that sets all four sides makes
		// four separate bridge calls, each resolving the button again.
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setLeftPadding(value);
			}
		});
	}

	/**
	 * 设置按钮右边距
	 *
	 * @param value 右边距
	 */
	@JavascriptInterface
	public void setRightPadding(final int value) {
		Logger.info(LogModule.WEBVIEW, "value: [%s]", value);
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setRightPadding(value);
			}
		});
	}

	/**
	 * 设置按钮上边距
	 *
	 * @param value 上边距
	 */
	@JavascriptInterface
	public void setTopPadding(final int value) {
		Logger.info(LogModule.WEBVIEW, "value: [%s]", value);
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setTopPadding(value);
			}
		});
	}

	/**
	 * 设置按钮下边距
	 *
	 * @param value 下边距
	 */
	@JavascriptInterface
	public void setBottomPadding(final int value) {
		Logger.info(LogModule.WEBVIEW, "value: [%s]", value);
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setBottomPadding(value);
			}
		});
	}

	/**
	 * 设置按钮背景色
	 *
	 * @param argb 按钮背景色
	 */
	@JavascriptInterface
	public void setBackgroundColor(final String argb) {
		Logger.info(LogModule.WEBVIEW, "argb: [%s]", argb);
		final NavigationButton button = getRightButton();
		// The colour string is passed through unparsed, so an invalid value is not rejected here;
		// how it is read is up to NavigationButton.setBackgroundColor.
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setBackgroundColor(argb);
			}
		});
	}

	/**
	 * 设置按钮文字
	 *
	 * @param text 按钮文字
	 */
	@JavascriptInterface
	public void setText(final String text) {
		Logger.info(LogModule.WEBVIEW, "text: [%s]", text);
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setText(text);
			}
		});
	}

	/**
	 * 设置按钮字体颜色
	 *
	 * @param argb 按钮字体颜色
	 */
	@JavascriptInterface
	public void setFontColor(final String argb) {
		Logger.info(LogModule.WEBVIEW, "argb: [%s]", argb);
		final NavigationButton button = getRightButton();
		// Same pass-through as the background colour: the string reaches setFontColor unchanged.
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setFontColor(argb);
			}
		});
	}

	/**
	 * 设置按钮字体大小
	 *
	 * @param size 按钮字体大小
	 */
	@JavascriptInterface
	public void setFontSize(final int size) {
		Logger.info(LogModule.WEBVIEW, "size: [%s]", size);
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setFontSize(size);
			}
		});
	}

	/**
	 * 设置按钮图片
	 *
	 * @param base64 按钮图片
	 */
	@JavascriptInterface
	public void setImage(final String base64) {
		Logger.info(LogModule.WEBVIEW, "base64: [%s]", base64);
		// The image text is handed to setImage unchanged, with no decoding or size check here; the
		// whole string is also written to the log above.
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				button.setImage(base64);
			}
		});
	}

	/**
	 * 设置按钮字体加粗
	 *
	 * @param bold 是否加粗
	 */
	@JavascriptInterface
	public void setBold(final boolean bold) {
		Logger.info(LogModule.WEBVIEW, "bold: [%s]", bold);
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				// The flag is applied as given; false and true are both forwarded, so a script can
				// undo bold with a second call.
				button.setBold(bold);
			}
		});
	}

	/**
	 * 设置按钮对齐方式
	 *
	 * @param gravity 对齐方式
	 */
	@JavascriptInterface
	public void setGravity(final int gravity) {
		Logger.info(LogModule.WEBVIEW, "gravity: [%s]", gravity);
		final NavigationButton button = getRightButton();
		if (button != null) execute(new Runnable() {
			@Override
			public void run() {
				// Gravity.fromValue converts the int inside the Runnable, so the conversion runs
				// only when a button was found.
				button.setGravity(Gravity.fromValue(gravity));
			}
		});
	}

	/**
	 * Looks up the NavigationBar on each call instead of caching it, so a bar added or replaced
	 * later is still found; returns null when findView finds none. Being protected, a subclass can
	 * point every setter at a different button.
	 */
	protected NavigationButton getRightButton() {
		NavigationBar navigationBar = findView(NavigationBar.class);
		if (navigationBar != null) return navigationBar.getRightButton();
		return null;
	}

}
