/*
 * Lifecycle node, registered through the router as a LifecycleNode, that starts the X5 kernel
 * during asynchronous app creation. Only the main process initializes; there it times
 * TbsInitializer.init, logs the duration and announces completion with a WebViewInitEvent on
 * EventBus, posted as soon as init returns without waiting for the X5 callbacks.
 */
package cn.talrolor.lib.webview.tbs;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.model.WebViewInitEvent;

import com.sankuai.waimai.router.annotation.RouterService;

import org.greenrobot.eventbus.EventBus;

@RouterService(interfaces = LifecycleNode.class)
public class WebViewInitService extends EmptyLifecycleNode {

    @Override
    public void asyncOnCreate(Application application, String processName, boolean isMainProcess) {
        super.asyncOnCreate(application, processName, isMainProcess);

        // Other processes return before init, so they never get the event from here.
        if (!isMainProcess) {// 只在主进程使用
            return;
        }

        Logger.info(LogModule.WEBVIEW, "TbsNode begin initialization");
        long start = System.currentTimeMillis();
        TbsInitializer.init(application);
        long timeUsage = System.currentTimeMillis() - start;
        Logger.info(LogModule.WEBVIEW, "TbsNode complete initialization, it takes [%s] MS",
                String.valueOf(timeUsage));

        // 在主线程发送初始化完成事件
        AppContextHolder.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Posted through the main handler so EventBus sends the event from the main
                // thread, whatever thread runs asyncOnCreate.
                EventBus.getDefault().post(new WebViewInitEvent());
            }
        });
    }
}
