/*
 * The single hook the adapter calls to show a downloaded PDF's details.
 */
package cn.valvofen.lib.pdf.callback;

/**
 * 外部接管的内容
 */
public interface DetailCallback {
    void showDetail(String docTitle, String docPath, String docSize, String id);
}
