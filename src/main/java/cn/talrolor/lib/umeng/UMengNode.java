/*
 * Startup node found through the router's RouterService annotation as a LifecycleNode. In the main
 * process it registers UMengJSInterface under the name "umeng" for web pages and logs completion;
 * other processes stop after the base onCreate.
 */
package cn.talrolor.lib.umeng;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.umeng.jsinterface.UMengJSInterface;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewRegistry;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * 友盟组件: 注册页面的统计、分享和第三方登录接口
 */
@RouterService(interfaces = LifecycleNode.class)
public class UMengNode extends EmptyLifecycleNode {

    @Override
    public void onCreate(Application application, String processName, boolean isMainProcess) {
        super.onCreate(application, processName, isMainProcess);
        if (!isMainProcess) {
            return;
        }
        WebViewRegistry.registerJsInterface("umeng", UMengJSInterface.class);
        Logger.info(LogModule.UMENG, "UMengNode complete initialization");
    }
}
