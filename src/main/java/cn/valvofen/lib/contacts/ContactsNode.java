/*
 * Module lifecycle node that, when the application starts in its main process, registers two
 * things with the WebView registry: the contacts JavaScript interface under the name "contacts"
 * and the contacts script bridge plugin. It logs how many milliseconds the registration took.
 */
package cn.valvofen.lib.contacts;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.contacts.bridge.ContactsScriptBridge;
import cn.valvofen.lib.contacts.jsinterface.ContactJSInterface;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * 联系人模块节点
 */
@RouterService(interfaces = LifecycleNode.class)
public class ContactsNode extends EmptyLifecycleNode {
    @Override
    public void onCreate(Application application, String processName, boolean isMainProcess) {
        super.onCreate(application, processName, isMainProcess);
        // Other processes skip the registration entirely, so pages loaded there get no contacts
        // interface from this node.
        if (!isMainProcess) {
            return;
        }
        Logger.info(LogModule.CONTACTS, "ContactsNode begin initialization");
        long begin = System.currentTimeMillis();
        WebViewRegistry.registerJsInterface("contacts", ContactJSInterface.class);
        WebViewRegistry.registerPlugin(ContactsScriptBridge.class);
        long take = System.currentTimeMillis() - begin;
        Logger.info(LogModule.CONTACTS, "ContactsNode complete initialization, it takes [%s] MS", String
                .valueOf(take));

    }
}
