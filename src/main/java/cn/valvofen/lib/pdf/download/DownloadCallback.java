/*
 * Receives a download's outcome: the success flag, the source URL and the local file.
 */
package cn.valvofen.lib.pdf.download;

import java.io.File;

public interface DownloadCallback {
    void onResult(boolean success, String url, File saveFile);
}
