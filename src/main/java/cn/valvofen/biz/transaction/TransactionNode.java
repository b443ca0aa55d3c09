/*
 * Registers the transaction WebView bridge at application start: the router annotation lists this
 * class as a LifecycleNode service. In onCreate, the main process registers a JavaScript interface
 * class under the name appTransaction and a bridge plugin with WebViewRegistry, and logs how long
 * that took.
 */
package cn.valvofen.biz.transaction;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.biz.transaction.jsinterface.TransactionJSInterface;
import cn.valvofen.biz.transaction.webview.TransactionJsBridge;

import com.sankuai.waimai.router.annotation.RouterService;

import cn.talrolor.container.callback.LifecycleNode;

@RouterService(interfaces = LifecycleNode.class)
public class TransactionNode extends EmptyLifecycleNode {

    @Override
    public void onCreate(Application application, String processName, boolean isMainProcess) {
        super.onCreate(application, processName, isMainProcess);

        // Other processes return here, so WebViews running in them get neither registration.
        if (!isMainProcess) {
            return;
        }

        Logger.info(LogModule.TRANSACTION, "TransactionNode begin initialization");
        long time = System.currentTimeMillis();

        WebViewRegistry.registerJsInterface("appTransaction", TransactionJSInterface.class);
        WebViewRegistry.registerPlugin(TransactionJsBridge.class);

        // time is reused to hold the elapsed milliseconds, measured by wall clock.
        time = System.currentTimeMillis() - time;
        Logger.info(LogModule.TRANSACTION, "TransactionNode complete initialization, it takes [%s] MS", String.valueOf(time));
    }
}
