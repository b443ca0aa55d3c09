/*
 * Registers this module's web page hooks with the shared WebView registry when the app container
 * starts it through the router service. The container calls onCreate. If the flag argument is
 * false, nothing is registered. Otherwise three JavaScript interface classes are bound under the
 * names "photo", "appQRCode" and "news", four plugin classes are added, and the time spent is
 * logged.
 */
package cn.talrolor.lib.qrcode;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.qrcode.bridge.NewsJSBridge;
import cn.talrolor.lib.qrcode.bridge.PhoneJSBridge;
import cn.talrolor.lib.qrcode.bridge.QRCodeJSBridge;
import cn.talrolor.lib.qrcode.jsinterface.NewJSInterface;
import cn.talrolor.lib.qrcode.jsinterface.QRCodeJSInterface;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.photo.jsinterface.PhotoJSInterface;
import cn.valvofen.lib.photo.method.PhotoJSMethod;

import com.sankuai.waimai.router.annotation.RouterService;

@RouterService(interfaces = LifecycleNode.class)
public class QRCodeNode extends EmptyLifecycleNode {

    @Override
    public void onCreate(Application paramApplication, String paramString, boolean paramBoolean) {
        super.onCreate(paramApplication, paramString, paramBoolean);
        // The third argument gates all registration: with false, only the base class setup runs
        // and pages get none of these interfaces or plugins.
        if(!paramBoolean){
            return;
        }
        Logger.info(LogModule.QRCODE_SCAN, "QRCodeNode begin initialization");
        long start;
        start = System.currentTimeMillis();
        WebViewRegistry.registerJsInterface("photo", PhotoJSInterface.class);
        WebViewRegistry.registerJsInterface("appQRCode", QRCodeJSInterface.class);
        WebViewRegistry.registerJsInterface("news",NewJSInterface.class);
        WebViewRegistry.registerPlugin(QRCodeJSBridge.class);
        WebViewRegistry.registerPlugin(PhoneJSBridge.class);
        WebViewRegistry.registerPlugin(NewsJSBridge.class);
        WebViewRegistry.registerPlugin(PhotoJSMethod.class);
        // Elapsed wall-clock milliseconds, passed as a string to the %s placeholder of the log
        // line.
        long takes = System.currentTimeMillis() - start;
        Logger.info(LogModule.QRCODE_SCAN, "QRCodeNode complete initialization, it takes [%s] MS", String.valueOf(takes));
    }
}
