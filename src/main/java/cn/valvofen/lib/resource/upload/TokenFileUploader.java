/*
 * Uploads one resource item's target file as a multipart POST to a given URL. It sends the access
 * token's first resource path, a visibility code and the local OSS security token as form fields.
 * The success flag in the server's JSON reply decides the outcome. On success the task gets a
 * resource id from that first resource and a web URL built from the local root URL plus the
 * encoded path, and ResourceUploader is notified. The callback's onComplete runs in every case.
 * upload and onResponse share the task and callback fields, so one instance serves one upload at a
 * time.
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
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.resource.ResourceUploader;
import cn.valvofen.lib.resource.model.AccessTokenResource;
import cn.valvofen.lib.resource.model.ResourceItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class TokenFileUploader implements RequestListener, FileUploader {

    private final String url;
    private UploadCallback callback;
    private ResourceItem task;
    private HttpRequest request;

    public TokenFileUploader(@Nullable String url) {
        this.url = url;
    }

    @Override
    public void upload(Context context, ResourceItem task, UploadCallback callback) {
        Logger.info(LogModule.UPLOAD, "Start upload file, file: [%s]", task);
        this.task = task;
        this.callback = callback;
        String mimeType = "image/jpeg";

        String resourceTypeStr = "";
        // Public maps to type 1 and private to 2; any other resource type sends an empty type
        // field.
        switch (task.getResourceType()) {
            case PUBLIC_RESOURCE:
                resourceTypeStr = "1";
                break;
            case PRIVATE_RESOURCE:
                resourceTypeStr = "2";
                break;
            default:
                break;
        }
        // Both values stay empty when the access token, its resource list or its local OSS result
        // is missing, and the request is still sent.
        String resourceUrl = "";
        String securityToken = "";
        if (task.getAccessToken() != null) {
            if (task.getAccessToken().getResources() != null && task.getAccessToken().getResources().size() > 0) {
                // Only the first resource is used, with no hash matching, unlike the OSS uploader.
                resourceUrl = task.getAccessToken().getResources().get(0).getResourceUrl();
            }
            if (task.getAccessToken().getLocalOSSResult() != null) {
                securityToken = task.getAccessToken().getLocalOSSResult().getSecurityToken();
            }
        }

        request = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .requestType(RequestType.UploadFile)
                .method(HttpMethod.HttpPost)
                .param("path", resourceUrl)
                .param("type", resourceTypeStr)
                .param("token", securityToken)
                .callback(this)
                .file(new File(task.getTargetFilePath()))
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
        // A zero total reports 0 rather than NaN; otherwise the result is sent over total, so 300
        // of 1200 gives 0.25.
        double progress = total == 0 ? 0 : sent * 1.0 / total;
        if (this.callback != null) {
            this.callback.onProgress(task, (float)progress);
        }
    }

    @Override
    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        boolean result = false;
        String errorMessage = null;

        if (response.status == ResponseStatus.Success && !TextUtils.isEmpty(response.body)) {
            try {
                JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(response.body);
                if (jsonObject != null) {
                    // A missing or false success field, a non-success status, an empty body or a
                    // parse error all leave result false.
                    result = jsonObject.getBooleanValue("success");
                    // Used only for the failure log; it stays null when the body could not be
                    // read.
                    errorMessage = jsonObject.getString("errorMsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result) {
            String webUrl = null;
            String resourceId = null;
            // Without a resource list the upload still succeeds, with webUrl and resourceId left
            // null.
            if (task.getAccessToken() != null && task.getAccessToken().getResources() != null && task.getAccessToken().getResources().size() > 0) {
                AccessTokenResource resource = task.getAccessToken().getResources().get(0);
                resourceId = resource.getResourceId();

                // A web URL is built only when the resource URL is non-empty and a local OSS
                // result exists.
                if (StringUtils.isNotEmpty(resource.getResourceUrl())
                        && task.getAccessToken().getLocalOSSResult() != null) {
                    try {
                        // URLEncoder turns "a/b c.jpg" into "a%2Fb+c.jpg". Restoring "/" and "%20" gives
                        // "a/b%20c.jpg", which is appended to the local root URL.
                        String re = URLEncoder.encode(resource.getResourceUrl(), "utf-8");
                        // 保留路径分隔符
                        re = re.replace("%2F", "/").replace("+", "%20");
                        // Joins the root URL, a slash and the encoded path, so a root that already
                        // ends in a slash yields a double slash.
                        webUrl = StringUtils.concat(task.getAccessToken().getLocalOSSResult().getRootUrl(), "/", re);
                    } catch (UnsupportedEncodingException e) {
                        // If this is reached, webUrl stays null while resourceId is still set.
                        e.printStackTrace();
                    }
                }
            }
            // Both are written even when null, replacing any earlier values on the task.
            task.setWebUrl(webUrl);
            task.setResourceId(resourceId);
            // Runs only after webUrl and resourceId are set, and before the callback.
            ResourceUploader.onUploadSuccess(task);
            Logger.info(LogModule.UPLOAD, "Upload file success, file: [%s]", task);
        } else {
            Logger.warn(LogModule.UPLOAD, "Upload file failed, errorMsg: [%s], file: [%s]", errorMessage, task);
        }

        if (this.callback != null) {
            // Runs for success and failure alike.
            this.callback.onComplete(result, task);
        }
    }
}
