/*
 * Shows a toast with the page's message using the application context, so no host Activity is
 * needed.
 */
package cn.talrolor.lib.webview.core.jsinterface.toast;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

/**
 * 提示
 */
@Keep
public class ToastJSInterface extends SimpleJSInterface {

	/**
	 * 显示提示
	 *
	 * @param message 提示文字
	 */
	@JavascriptInterface
	public void show(String message) {
		Logger.info(LogModule.WEBVIEW, "message: [%s]", message);
		// Called on the page's calling thread, not through execute.
		ToastUtils.show(AppContextHolder.getContext(), message);
	}
}
