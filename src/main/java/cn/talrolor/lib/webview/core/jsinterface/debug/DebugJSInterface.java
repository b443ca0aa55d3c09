/*
 * Exposes a single log call that copies page messages into the app log under the WEBVIEW module,
 * wrapped in brackets.
 */
package cn.talrolor.lib.webview.core.jsinterface.debug;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

/**
 * 页面日志写入应用日志
 */
@Keep
public class DebugJSInterface extends SimpleJSInterface {

	@JavascriptInterface
	public void log(String message) {
		Logger.info(LogModule.WEBVIEW, "H5: [%s]", message);
	}
}
