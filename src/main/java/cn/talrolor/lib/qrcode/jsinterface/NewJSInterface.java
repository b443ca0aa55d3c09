/*
 * Lets a web page ask for a line of text. JavaScript calls showEditDialog with a title, and the
 * work is passed to execute. That work opens a NewsEditTextCenterDialog on the page's Activity
 * and, when the user confirms or cancels, dismisses it and hands the OK flag and text to the
 * page's NewsJSBridge.
 */
package cn.talrolor.lib.qrcode.jsinterface;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.qrcode.bridge.NewsJSBridge;
import cn.talrolor.lib.util.dialog.NewsEditTextCenterDialog;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

/**
 * 填写内容: 弹出输入框, 结果由NewsJSBridge回调页面(lib.news.onWriteComplete)
 */
@Keep
public class NewJSInterface extends SimpleJSInterface {

    /**
     * @param title 输入框的标题
     */
    @JavascriptInterface
    public void showEditDialog(final String title) {
        Logger.info(LogModule.QRCODE_SCAN, "showEditDialog title: [%s]", title);
        execute(new Runnable() {
            @Override
            public void run() {
                // The Activity is looked up when the work runs, and nothing is shown if there is
                // none.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                new NewsEditTextCenterDialog(activity, title, new NewsEditTextCenterDialog.NewsEditResultListener() {
                    @Override
                    public void onResult(Dialog dialog, boolean isOK, String message) {
                        // The dialog is dismissed for both OK and cancel before the page is told.
                        dialog.dismiss();
                        // The bridge is found at result time; if the page has none, the result is
                        // dropped.
                        NewsJSBridge bridge = findJSMethod(NewsJSBridge.class);
                        if (bridge != null) {
                            bridge.notifyWriteComplete(isOK, message);
                        }
                    }
                }).show();
            }
        });
    }
}
