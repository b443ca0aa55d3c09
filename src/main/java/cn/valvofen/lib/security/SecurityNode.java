/*
 * Lifecycle hook, found through the router as a LifecycleNode service, that sets up mobile
 * certificates in the main process only. It registers the SanWei platform configuration built from
 * string resources with CaCertManager. It then exposes SecurityJSInterface to web pages under the
 * name "security" and registers CertCallbackBridge as a WebView plugin.
 */
package cn.valvofen.lib.security;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.security.bridge.CertCallbackBridge;
import cn.valvofen.lib.security.jsinterface.SecurityJSInterface;
import cn.valvofen.lib.security.model.EnumSecurityPlatform;
import cn.valvofen.lib.security.sanwei.SanWeiConfiguration;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * 移动证书: 页面以 "security" 调用 SecurityJSInterface, 结果经 CertCallbackBridge 回到 lib.security.*
 */
@RouterService(interfaces = LifecycleNode.class)
public class SecurityNode extends EmptyLifecycleNode {

    @Override
    public void onCreate(Application application, String processName, boolean isMainProcess) {
        super.onCreate(application, processName, isMainProcess);
        // Other processes return before any registration, so neither the platform setting nor the
        // JS interface exists there.
        if (!isMainProcess) {
            return;
        }
        // Company id and secret key are read from string resources; the third argument is the CA
        // config file name passed to AbstractConfiguration.
        CaCertManager.getInstance().putPlatform(EnumSecurityPlatform.SANWEI, new SanWeiConfiguration(
                application.getString(R.string.lib_security_sanwei_company_id),
                application.getString(R.string.lib_security_sanwei_secret_key), "huiqian/common.config"));
        WebViewRegistry.registerJsInterface("security", SecurityJSInterface.class);
        WebViewRegistry.registerPlugin(CertCallbackBridge.class);
    }
}
