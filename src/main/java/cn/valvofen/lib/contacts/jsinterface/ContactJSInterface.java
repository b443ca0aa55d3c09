/*
 * Exposes two script-callable entry points that load all contacts or search contacts by name, each
 * run through execute and then routed back to the page through a script bridge. Each call builds a
 * fresh forwarder, stores it in the callback field, and passes it to ContactsLoader. The forwarder
 * holds the interface only weakly. When results arrive, it drops them if the interface is gone or
 * its web view is detached; otherwise it looks up the bridge and calls the matching notify method.
 */
package cn.valvofen.lib.contacts.jsinterface;

import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;
import cn.valvofen.lib.contacts.ContactsLoader;
import cn.valvofen.lib.contacts.callback.ContactsCallback;
import cn.valvofen.lib.contacts.bridge.ContactsScriptBridge;
import cn.valvofen.lib.contacts.model.ContactsData;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 *
 * 联系人脚本接口，负责联系人获取等操作
 */
@Keep
public class ContactJSInterface extends SimpleJSInterface {
    /**
     * Holds the most recent forwarder; each queryAll or search call replaces it, so only the
     * latest one stays referenced from here.
     */
    private ContactsCallback contactsCallback;


    /**
     * 请求全部联系人数据，脚本可以在获取默认数据后通过接口{@link ContactsScriptBridge#notifyAllContacts}接收返回数据
     */

    @JavascriptInterface
    public void queryAll() {
        Logger.info(LogModule.CONTACTS, "queryAll");
        execute(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                contactsCallback = new ContactsForwarder(ContactJSInterface.this);
                ContactsLoader.loadContacts(activity, true, true, contactsCallback);
            }

        });
    }

    /**
     * 搜索联系人
     */

    @JavascriptInterface
    public void search(final String name) {
        Logger.info(LogModule.CONTACTS, "name: [%s]", name);
        execute(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                contactsCallback = new ContactsForwarder(ContactJSInterface.this);
                ContactsLoader.searchContacts(activity, name, contactsCallback);
            }
        });
    }


    /**
     * Holds the interface weakly, so a pending load does not keep it reachable; once it is
     * collected, results are dropped silently.
     */
    private static class ContactsForwarder implements ContactsCallback {
        private WeakReference<ContactJSInterface> contextRef;

        public ContactsForwarder(ContactJSInterface cjsi) {
            contextRef = new WeakReference<>(cjsi);
        }


        @Override
        public void onContactsLoaded(List<ContactsData> contactsList) {
            if (isDetached()) {
                Logger.warn(LogModule.CONTACTS, "Get businessId, webView detached");
                return;
            }
            ContactsScriptBridge bridge = getTargetListener();
            if (bridge != null) {
                bridge.notifyAllContacts(contactsList);
            }
        }

        @Override
        public void onContactsSearched(List<ContactsData> searchContactList) {
            if (isDetached()) {
                Logger.warn(LogModule.CONTACTS, "Get businessId, webView detached");
                return;
            }
            ContactsScriptBridge bridge = getTargetListener();
            if (bridge != null) {
                bridge.notifySearchResults(searchContactList);
            }
        }

        /**
         * Treats a collected interface the same as a detached web view, so both callbacks return
         * early in either case.
         */
        private boolean isDetached() {
            ContactJSInterface cjsi = contextRef.get();
            if (cjsi != null) {
                return cjsi.isWebViewDetached();
            }
            return true;
        }

        /**
         * Both callers null-check this result, so a collected interface or a missing bridge ends
         * with no notification at all.
         */
        private ContactsScriptBridge getTargetListener() {
            ContactJSInterface cjsi = contextRef.get();
            if (cjsi != null) {
                return cjsi.findJSMethod(ContactsScriptBridge.class);
            }
            return null;
        }
    }

}
