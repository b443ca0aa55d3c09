/*
 * Each getDetailCallback call returns a fresh PdfLauncherImpl, which opens
 * DianJuPDFReaderActivity.
 */
package cn.valvofen.lib.pdf.view;

import cn.valvofen.lib.pdf.callback.DetailCallback;
import cn.valvofen.lib.pdf.callback.DetailCallbackProvider;

public class PdfLauncherFactory implements DetailCallbackProvider {

    @Override
    public DetailCallback getDetailCallback() {
        return new PdfLauncherImpl();
    }
}
