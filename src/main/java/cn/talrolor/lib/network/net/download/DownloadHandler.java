/*
 * Streams an HTTP answer into the request's save file on a worker thread and reports progress to
 * the request's listener. prepare adds a Range header when a resumable request's file already has
 * bytes. handleResponse appends only when the server answers 206; any other 2xx answer overwrites
 * the file from the start. A non-2xx answer leaves both the file and the result status untouched.
 */
package cn.talrolor.lib.network.net.download;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.request.RequestListener;
import cn.talrolor.lib.network.net.upload.BaseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Writes the answer into the request's file. A resumable request asks only for the bytes the
 * file lacks, and appends them when the server sends just those (206).
 */
@WorkerThread
public class DownloadHandler extends BaseRequest
{
    public DownloadHandler(@NonNull HttpRequest request)
    {
        super(request);
    }

    @Override
    public void prepare(Request.Builder builder) {
        super.prepare(builder);
        File file = request.getSaveFile();
        // A missing or empty file has length 0, so no Range is sent and the whole body is fetched.
        if (request.isResumable() && file.length() > 0) {
            builder.header("Range", "bytes=" + file.length() + "-");
        }
    }

    @Override
    public void handleResponse(@NonNull Response response, @NonNull HttpResponse result) throws IOException {
        // Returns without setting status, so the result keeps whatever status it already had.
        if (!response.isSuccessful()) {
            return;
        }
        File file = request.getSaveFile();
        // Only 206 means the server honoured the Range. A 200 answer to a range request carries
        // the whole file, so it is written over the old bytes.
        boolean append = response.code() == 206;
        long done = append ? file.length() : 0;
        long length = response.body().contentLength();
        // total counts the bytes already on disk plus this body: 1000 on disk and a 500-byte body
        // give 1500. An unknown body length (-1) makes total -1 for every progress call.
        long total = length < 0 ? -1 : done + length;
        RequestListener listener = request.getListener();
        InputStream in = response.body().byteStream();
        try (OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress(done, total);
                }
            }
        }
        result.status = ResponseStatus.Success;
    }
}
