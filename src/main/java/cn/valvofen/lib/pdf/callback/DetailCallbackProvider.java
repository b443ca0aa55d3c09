/*
 * Supplies the DetailCallback that the download list's view button reaches through PdfRegistry.
 */
package cn.valvofen.lib.pdf.callback;

public interface DetailCallbackProvider {

    DetailCallback getDetailCallback();
}
