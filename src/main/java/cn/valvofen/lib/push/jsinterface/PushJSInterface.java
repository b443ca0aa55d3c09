/*
 * Exposes the push on/off switch to the page's scripts. Both methods forward to the PushManager
 * singleton, and the setter logs the requested value first.
 */
package cn.valvofen.lib.push.jsinterface;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.valvofen.lib.push.PushManager;

/**
 * 推送脚本接口 (appPush): 推送开关
 */
@Keep
public class PushJSInterface extends SimpleJSInterface {

    /**
     * 打开或关闭推送
     */
    @JavascriptInterface
    public void setPushEnabled(boolean enabled) {
        Logger.info(LogModule.PUSH, "setPushEnabled: [%s]", String.valueOf(enabled));
        PushManager.getInstance().setPushEnabled(enabled);
    }

    /**
     * 推送是否打开
     */
    @JavascriptInterface
    public boolean isPushEnabled() {
        // Returns whatever PushManager reports right now, so the page sees the same state the app
        // uses.
        return PushManager.getInstance().isPushEnabled();
    }
}
