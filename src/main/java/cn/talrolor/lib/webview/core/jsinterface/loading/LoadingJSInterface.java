/*
 * Lets the page show and hide the host's loading view. Each call is logged, then run on the main
 * thread through the host methods named in the class comment.
 */
package cn.talrolor.lib.webview.core.jsinterface.loading;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

/**
 * 页面的加载中视图(宿主的clearHistory显示, hideProgress隐藏, 见WebViewFragment)
 */
@Keep
public class LoadingJSInterface extends SimpleJSInterface {

	@JavascriptInterface
	public void show() {
		Logger.info(LogModule.WEBVIEW, "show loading");
		execute(new Runnable() {
			@Override
			public void run() {
				// The host is read inside the runnable, so a host destroyed before it runs is seen
				// as null and skipped.
				WebViewHost controller = getController();
				if (controller != null) controller.clearHistory();
			}
		});
	}

	@JavascriptInterface
	public void hide() {
		Logger.info(LogModule.WEBVIEW, "hide loading");
		execute(new Runnable() {
			@Override
			public void run() {
				WebViewHost controller = getController();
				if (controller != null) controller.hideProgress();
			}
		});
	}
}
