/*
 * Gives the page the app version name and the device id, both answered directly on the calling
 * thread, and copies text to the clipboard through the main thread.
 */
package cn.talrolor.lib.webview.core.jsinterface.system;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

/**
 * 应用和设备信息, 剪贴板
 */
@Keep
public class AppSystemJSInterface extends SimpleJSInterface {

	@JavascriptInterface
	public String getVersionName() {
		return DevicesUtils.getVersionName(AppContextHolder.getContext());
	}

	/**
	 * @return 设备唯一标识(登录时绑定设备用)
	 */
	@JavascriptInterface
	public String getDeviceId() {
		return UserSession.getDeviceId();
	}

	@JavascriptInterface
	public void copyToClipboard(final String text) {
		execute(new Runnable() {
			@Override
			public void run() {
				DevicesUtils.copyToClipboard(AppContextHolder.getContext(), text);
			}
		});
	}
}
