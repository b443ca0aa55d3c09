/*
 * Holds one process-wide DetailCallbackProvider in a static field. getProvider returns null until
 * setProvider runs, which PdfModule does in the main process.
 */
package cn.valvofen.lib.pdf;

import cn.valvofen.lib.pdf.callback.DetailCallbackProvider;

public class PdfRegistry {
    private static DetailCallbackProvider provider;

    public static DetailCallbackProvider getProvider() {
        return provider;
    }

    public static void setProvider(DetailCallbackProvider provider) {
        PdfRegistry.provider = provider;
    }
}
