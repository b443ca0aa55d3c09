/*
 * Registers the PDF feature as a LifecycleNode service when a process starts. Outside the main
 * process it does nothing. In the main process it installs PdfLauncherFactory as the
 * detail-callback provider and exposes PDFJSInterface to web views under the name appPDF.
 */
package cn.valvofen.lib.pdf;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.pdf.jsinterface.PDFJSInterface;
import cn.valvofen.lib.pdf.view.PdfLauncherFactory;

import com.sankuai.waimai.router.annotation.RouterService;

@RouterService(interfaces = LifecycleNode.class)
public class PdfModule extends EmptyLifecycleNode {
    @Override
    public void onCreate(Application app, String processName, boolean isMainProcess) {
        super.onCreate(app, processName, isMainProcess);
        if (!isMainProcess) {
            return;
        }
        PdfRegistry.setProvider(new PdfLauncherFactory());
        WebViewRegistry.registerJsInterface("appPDF", PDFJSInterface.class);
    }
}
