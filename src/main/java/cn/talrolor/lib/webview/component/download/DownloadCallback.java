/*
 * Receives the details of a download a page starts: URL, agent, disposition, type, length.
 */
package cn.talrolor.lib.webview.component.download;

/**
 * 页面中的下载
 */
public interface DownloadCallback {

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
