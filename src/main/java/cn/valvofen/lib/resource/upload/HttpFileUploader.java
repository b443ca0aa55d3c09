/*
 * Uploads one resource item's source file as a multipart POST to a fixed URL through the
 * networking library, with this object as the request listener. upload keeps the task and callback
 * in fields that the listener methods read. onResponse counts the upload as successful only when
 * the status is success and the JSON body has a data object, whose filename it stores on the task.
 * On success it notifies ResourceUploader, and it calls onComplete either way.
 */
package cn.valvofen.lib.resource.upload;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.talrolor.lib.network.net.request.RequestListener;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestType;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.valvofen.lib.resource.ResourceUploader;
import cn.valvofen.lib.resource.model.ResourceItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;

/**
 * HTTP上传实现
 */

public class HttpFileUploader implements RequestListener, FileUploader {

    private final String url;
    private UploadCallback callback;
    private ResourceItem task;
    private HttpRequest request;

    /**
     * The URL may be null and is passed to the request builder unchanged.
     */
    public HttpFileUploader(@Nullable String url) {
        this.url = url;
    }

    @Override
    public void upload(Context context, final ResourceItem task, UploadCallback callback) {
        Logger.info(LogModule.UPLOAD, "开始上传文件:", task.getSrcFilePath());
        this.task = task;
        this.callback = callback;
        // Every file is sent with this JPEG MIME type, whatever its real content.
        String mimeType = "image/jpeg";
        request = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .requestType(RequestType.UploadFile)
                .method(HttpMethod.HttpPost)
                .callback(this)
                .file(new File(task.getSrcFilePath()))
                .fileKey("file")
                .mimeType(mimeType)
                .build();
        request.send();
    }

    @Override
    public boolean onIntercept(@NonNull HttpRequest request, @NonNull Map<String, Object> params) {
        // Returns true for every request and leaves params as they are.
        return true;
    }

    @Override
    public void onStart(@NonNull HttpRequest request) {

    }

    @Override
    public void onProgress(long sent, long total) {
        // Sent over total as a 0 to 1 fraction, with 0 when the total is zero.
        double progress = total == 0 ? 0 : sent * 1.0 / total;
        if (this.callback != null) {
            this.callback.onProgress(task, (float)progress);
        }
    }

    @Override
    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        boolean result = false;
        if (response.status == ResponseStatus.Success && !TextUtils.isEmpty(response.body)) {
            try {
                JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(response.body);
                if (jsonObject != null) {
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    if (dataJson != null) {
                        this.task.setFileName(dataJson.getString("filename"));
                        // Success depends only on data being present; the stored filename is null
                        // if data lacks that field.
                        result = true;
                    }
                    Logger.debug(LogModule.UPLOAD, "dataJson:", dataJson.toString());
                }
            } catch (Exception e) {
                // Unparseable JSON lands here and leaves result false.
                e.printStackTrace();
            }
        }

        if(result){
            ResourceUploader.onUploadSuccess(this.task);
        }
        Logger.debug(LogModule.UPLOAD, "上传文件完毕:", task.toString());
        if (this.callback != null) {
            // Also called on failure, with result false.
            this.callback.onComplete(result, task);
        }
    }
}
