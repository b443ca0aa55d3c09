/*
 * Lets a web page open the scan screen. scanQRCode reads an optional JSON argument, then, inside
 * the work passed to execute, starts QRCodeScanActivity. The intent carries actionType,
 * finishClosingPage and this interface's event id as targetEventId, which marks the page that
 * asked. Text that is not valid JSON, or is empty, counts as an empty object.
 */
package cn.talrolor.lib.qrcode.jsinterface;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.qrcode.activity.QRCodeScanActivity;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 扫一扫: 页面打开扫码页面, 扫到的内容由QRCodeJSBridge回调本页面(lib.appQRCode.onQRCodeScanCallback)
 */
@Keep
public class QRCodeJSInterface extends SimpleJSInterface {

    /**
     * @param json {"actionType": int, "finishClosingPage": boolean}, 可为空
     */
    @JavascriptInterface
    public void scanQRCode(final String json) {
        Logger.info(LogModule.QRCODE_SCAN, "scanQRCode json: [%s]", json);
        execute(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                JSONObject parameter = null;
                try {
                    // fastjson returns null for null or empty text, and a parse error is logged
                    // below; both fall back to an empty object.
                    parameter = JSON.parseObject(json);
                } catch (Exception e) {
                    Logger.warn(LogModule.QRCODE_SCAN, "Illegal json: [%s]", json);
                }
                if (parameter == null) {
                    parameter = new JSONObject();
                }
                Intent intent = new Intent(activity, QRCodeScanActivity.class);
                // Missing keys give defaults: with "{}" the scan starts with actionType 0 and
                // finishClosingPage false.
                intent.putExtra("actionType", parameter.getIntValue("actionType"));
                intent.putExtra("targetEventId", getEventId());
                intent.putExtra("finishClosingPage", parameter.getBooleanValue("finishClosingPage"));
                activity.startActivity(intent);
            }
        });
    }
}
