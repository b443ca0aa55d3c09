/*
 * Lets a page post a named event with string data onto the default EventBus as a JSEvent.
 */
package cn.talrolor.lib.webview.core.jsinterface.event;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.talrolor.lib.webview.core.model.JSEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 页面之间的事件: 发出的事件由CommonJSMethod交给每个打开的页面
 */
@Keep
public class EventJSInterface extends SimpleJSInterface {

	/**
	 * 发出事件
	 *
	 * @param name 事件名称
	 * @param data 事件数据
	 */
	@JavascriptInterface
	public void post(final String name, final String data) {
		Logger.info(LogModule.WEBVIEW, "name: [%s], data: [%s]", name, data);
		execute(new Runnable() {
			@Override
			public void run() {
				// Posted from the main thread, so default-mode subscribers such as
				// CommonJSMethod.onReceiveEvent also run there; a sending page whose
				// CommonJSMethod is registered receives its own event too.
				EventBus.getDefault().post(new JSEvent(name, data));
			}
		});
	}
}
