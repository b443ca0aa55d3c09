/*
 * Starts the Tencent X5 browser kernel: init times and logs a call to setCallbacks, which
 * registers a download/install listener, allows kernel download off Wi-Fi and then starts the X5
 * environment with a callback. The returned milliseconds cover these calls alone; anything
 * reported later through the listener or callback is not included. Every callback only writes to
 * the WEBVIEW_TBS log and changes no state.
 */
package cn.talrolor.lib.webview.tbs;

import android.content.Context;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

public class TbsInitializer {
    /**
     * @return 初始化耗时(ms)
     */
    public static long init(Context context) {
        long startTime = System.currentTimeMillis();
        Logger.info(LogModule.WEBVIEW_TBS, "开始初始化腾讯X5内核, context: [%s]", context);

        setCallbacks(context);

        long totalTime = System.currentTimeMillis() - startTime;
        Logger.info(LogModule.WEBVIEW_TBS, "结束初始化腾讯X5内核, 耗时: [%s]ms", totalTime);
        return totalTime;
    }

    private static void preInit(Context context) {
        QbSdk.preInit(context);
    }

    private static void setCallbacks(Context context) {
        // Registered before initX5Environment so download and install events caused by that start
        // are logged.
        QbSdk.setTbsListener(new TbsListener() {

            @Override
            public void onDownloadFinish(int i) {
                Logger.info(LogModule.WEBVIEW_TBS, "onDownloadFinish, i: [%s]", i);
            }

            @Override
            public void onInstallFinish(int i) {
                Logger.info(LogModule.WEBVIEW_TBS, "onInstallFinish");
            }

            @Override
            public void onDownloadProgress(int i) {
                Logger.info(LogModule.WEBVIEW_TBS, "onDownloadProgress, i: [%s]", i);
            }
        });

        //x5内核初始化回调
        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                Logger.info(LogModule.WEBVIEW_TBS, "onViewInitFinished, arg: [%s]", b);
            }

            @Override
            public void onCoreInitFinished() {
                Logger.info(LogModule.WEBVIEW_TBS, "onCoreInitFinished");
            }
        };

        // x5 内核初始化接口
        QbSdk.setDownloadWithoutWifi(true);
        // setDownloadWithoutWifi is called just before this so the start it triggers may fetch the
        // kernel over mobile data.
        QbSdk.initX5Environment(context, callback);
    }
}
