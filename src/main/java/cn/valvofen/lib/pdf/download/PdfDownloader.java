/*
 * Downloads a file from a URL into the app's internal files/file folder, and skips the network
 * when a complete copy is already there. A copy counts as complete only when its length equals the
 * size stored in SharedPrefs after an earlier successful download. That entry is keyed by the file
 * name derived from the URL. On a miss it starts an HTTPS GET download through the HTTP library
 * and reports the outcome through DownloadCallback.
 */
package cn.valvofen.lib.pdf.download;

import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.RequestType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.file.FileNameUtils;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import java.io.File;
import java.util.Map;

/**
 * pdf下载
 */
public class PdfDownloader {

    private static final String DOWNLOAD_DIR   = "file";
    /**
     * Key format for the stored size, with one entry per file name; for a file name report.pdf the
     * key is pdf_report.pdf.
     */
    private static final String SIZE_KEY_FORMAT = "pdf_%s";

    public static void download(String url, DownloadCallback callback) {
        // URLs that yield the same file name share one saved file and one size entry.
        final String fileName = FileNameUtils.fromUrl(url);
        File downloadDir = new File(AppContextHolder.get().getFilesDir(), DOWNLOAD_DIR);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        final File saveFile = new File(downloadDir, fileName);
        // the stored size of a finished download tells a complete file from a partial one
        long savedSize = SharedPrefs
                .getInstance(AppContextHolder.get())
                .getLong(String.format(SIZE_KEY_FORMAT, fileName), 0L);
        // A missing entry reads as 0 and fails the check. Example: a stored 2048 and a file length
        // of 2048 return at once, while a 1024-byte leftover from an earlier run does not match
        // and is downloaded again.
        if (saveFile.exists() && savedSize > 0 && savedSize == saveFile.length()) {
            Logger.info(LogModule.DOWNLOADER, "File already exists, url: [%s], saveFile: [%s]", url, saveFile);
            if (callback != null) {
                callback.onResult(true, url, saveFile.getAbsoluteFile());
            }
            return;
        }

        Logger.info(LogModule.DOWNLOADER, "Start download file, url: [%s], saveFile: [%s]", url, saveFile);
        new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpsGet)
                .type(RequestType.DownloadFile)
                .saveTo(saveFile)
                .setResumable(true)
                .callback(new HttpCallback() {
                    @Override
                    public boolean onIntercept(@NonNull HttpRequest request, @NonNull Map<String, Object> headers) {
                        // Returns true for every request and leaves the headers map untouched.
                        return true;
                    }

                    @Override
                    public void onStart(@NonNull HttpRequest request) {

                    }

                    @Override
                    public void onProgress(long transferBytes, long totalBytes) {

                    }

                    @Override
                    public void onComplete(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        // Success needs both a successful response and the file on disk.
                        boolean success = response.isSuccess() && saveFile.exists();
                        if (success) {
                            // The length is stored only on success, so a failed run never records
                            // a size that a partial file could later match.
                            SharedPrefs
                                    .getInstance(AppContextHolder.get())
                                    .putLong(String.format(SIZE_KEY_FORMAT, fileName), saveFile.length());
                            Logger.info(LogModule.DOWNLOADER, "Download file success, url: [%s], saveFile: [%s]",
                                    url, saveFile);
                        } else {
                            Logger.warn(LogModule.DOWNLOADER, "Download file fail, url: [%s], saveFile: [%s]",
                                    url, saveFile);
                        }
                        // The callback may be null; the result is still logged and, on success,
                        // the size is stored.
                        if (callback != null) {
                            callback.onResult(success, url, saveFile);
                        }
                    }
                }).build().execute();

    }
}
