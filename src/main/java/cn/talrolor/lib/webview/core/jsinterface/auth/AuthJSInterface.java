/*
 * Lets the page read the stored auth token and report a finished login. A finished login saves the
 * session and posts LoginCompleteEvent.
 */
package cn.talrolor.lib.webview.core.jsinterface.auth;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.talrolor.lib.webview.core.model.LoginCompleteEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录状态: 页面取登录凭证, H5登录完成后交回凭证
 */
@Keep
public class AuthJSInterface extends SimpleJSInterface {

	/**
	 * @return 登录凭证, 未登录时为空
	 */
	@JavascriptInterface
	public String getToken() {
		// Answered directly on the calling thread, because the page waits for the return value and
		// execute cannot return one.
		return UserSession.getAuthToken();
	}

	/**
	 * 登录完成: 保存凭证和用户标识, 发出LoginCompleteEvent(进入首页)
	 *
	 * @param json {token, userId}
	 */
	@JavascriptInterface
	public void loginComplete(String json) {
		Logger.info(LogModule.WEBVIEW, "loginComplete");
		// Parsing runs on the page's calling thread, and a null parse result ends the call without
		// touching the session.
		final JSONObject user = JsonUtils.parseObject(json, JSONObject.class);
		if (user == null) {
			Logger.warn(LogModule.WEBVIEW, "Parse json error");
			return;
		}
		execute(new Runnable() {
			@Override
			public void run() {
				// Both values are written before the event is posted, so subscribers read the new
				// session; a missing key stores null.
				UserSession.setAuthToken(user.getString("token"));
				UserSession.setUserId(user.getString("userId"));
				EventBus.getDefault().post(new LoginCompleteEvent());
			}
		});
	}
}
