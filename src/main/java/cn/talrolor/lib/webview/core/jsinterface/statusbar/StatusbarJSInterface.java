/*
 * Reports the status bar height to the page in dp and switches the host Activity between immersive
 * and default status bars.
 */
package cn.talrolor.lib.webview.core.jsinterface.statusbar;

import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

/**
 * 状态栏: 高度(沉浸式页面用来留出状态栏), 是否沉浸式
 */
@Keep
public class StatusbarJSInterface extends SimpleJSInterface {

	/**
	 * @return 状态栏高度(dp)
	 */
	@JavascriptInterface
	public int getStatusBarHeight() {
		float density = AppContextHolder.getContext().getResources().getDisplayMetrics().density;
		// The DevicesUtils height is divided by density and rounded: 72 at density 3.0 gives 24,
		// and 63 at 2.75 gives 22.9, returned as 23.
		return Math.round(DevicesUtils.getStatusBarHeight(AppContextHolder.getContext()) / density);
	}

	/**
	 * @param immersive true: 内容延伸到透明状态栏下; false: 默认状态栏
	 */
	@JavascriptInterface
	public void setImmersive(final boolean immersive) {
		Logger.info(LogModule.WEBVIEW, "immersive: [%s]", immersive);
		execute(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				// Skipped once the host or its Activity is gone.
				if (activity == null) return;
				if (immersive) DevicesUtils.setImmersiveStatusBar(activity);
				else DevicesUtils.setDefaultStatusBar(activity);
			}
		});
	}
}
