/*
 * Exposes version, update, dialog and unread-marker operations to web pages through a JavaScript
 * bridge. Calls that need a context use the activity on top of ActivityStack. Update checks and
 * read markers go to the shared UpdateManager singleton. Each of the remaining calls logs, then
 * posts an OutApplyEvent on the default EventBus or shows a dialog.
 */
package com.gardevik.appproduct.jsinterface;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.DialogHelper;
import cn.talrolor.lib.version.update.UpdateManager;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

import com.gardevik.appproduct.model.OutApplyEvent;
import com.gardevik.appproduct.util.ShowCaDialog;

import org.greenrobot.eventbus.EventBus;

@Keep
public class VersionJSInterface extends SimpleJSInterface {
    /**
     * Config name handed to UpdateManager.checkUpdate on every updateVersion call.
     */
    private static final String VERSION_CONFIG_NAME = "huijiaoyi/version.config";


    @JavascriptInterface
    public String getVersion() {
        Logger.info(LogModule.WEBVIEW, "getversion");
        Activity activity = ActivityStack.getInstance().currentActivity();
        return DevicesUtils.getVersionName(activity);
    }

    @JavascriptInterface
    public void updateVersion(String param) {
        Logger.info(LogModule.WEBVIEW, "getversion" + param);
        Activity activity = ActivityStack.getInstance().currentActivity();
        // The param string is only logged; the check always uses the fixed config name and the
        // literal 1.
        UpdateManager.getInstance().checkUpdate(activity, VERSION_CONFIG_NAME, 1);
    }

    @JavascriptInterface
    public void selectCaDialog() {
        Logger.info(LogModule.WEBVIEW, "展示选择办理ca弹框");
        ShowCaDialog.getInstance().showCaCenterDialog("web");
    }

    @JavascriptInterface
    public void outApply() {
        Logger.info(LogModule.WEBVIEW, "outApply");
        // The event carries no data, so subscribers of OutApplyEvent on the default bus only learn
        // that the page asked for it.
        EventBus.getDefault().post(new OutApplyEvent());
    }

    @JavascriptInterface
    public void showModelDialog() {
        Logger.info(LogModule.WEBVIEW, "showModel");
        DialogHelper.getInstance().showDialog("", "当前演示设备不支持该操作，请使用展区演示手机进行体验。", "0");
    }

    //查询是否显示小红点
    @JavascriptInterface
    public String canShowUnreadVersion() {
        // The page gets "0" when a new version exists and "1" otherwise. A null from hasNewVersion
        // fails on unboxing at the if, and that failure, like any other exception, falls through
        // to "1".
        try {
            Boolean hasNewVersion = UpdateManager.getInstance().hasNewVersion();
            Logger.info(LogModule.WEBVIEW, "是否显示小红点" + hasNewVersion);
            if (hasNewVersion) {
                return "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1";
    }

    //添加小红点版本
    @JavascriptInterface
    public void updateUnreadVersion(String version) {
        try {
            Logger.info(LogModule.WEBVIEW, "添加已读版本" + version);
            // The version string from the page is passed through as is; exceptions are printed and
            // swallowed, so the page gets no signal of failure.
            UpdateManager.getInstance().markRead(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
