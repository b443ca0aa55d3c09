/*
 * Uploads one resource item per call in a fixed chain: check the source path, then on a background
 * task compress the image if asked and compute its MD5. After that it either posts the file
 * straight to an API endpoint when the environment flag isBeifa is set, or requests an access
 * token, uploads the file with an uploader picked by the token's OSS type, and posts the server
 * token to the notify URL. Token and notify replies both arrive through this object's onResponse,
 * told apart by the stored request objects. Server URLs are static and must be set through
 * configure before any instance is built.
 */
package cn.valvofen.lib.resource;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.RequestType;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.request.RequestListener;
import cn.talrolor.lib.util.digest.Md5Utils;
import cn.talrolor.lib.util.image.BitmapLoader;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.task.BaseAsyncTask;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.EnvConfigLoader;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.valvofen.lib.resource.model.AccessTokenParameter;
import cn.valvofen.lib.resource.model.AccessTokenResource;
import cn.valvofen.lib.resource.model.AccessTokenResponse;
import cn.valvofen.lib.resource.model.FileType;
import cn.valvofen.lib.resource.model.ResourceItem;
import cn.valvofen.lib.resource.upload.FileUploader;
import cn.valvofen.lib.resource.upload.FileUploaderFactory;
import cn.valvofen.lib.resource.upload.UploadCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 资源上传管理
 */
public class ResourceUploader implements RequestListener {

    /**
     * Application context, so the uploader does not hold on to an activity.
     */
    private final Context context;
    /**
     * Written into every token request as the resource owner.
     */
    private final String ownerId;
    /**
     * Weak, so an upload in flight does not keep the callback alive.
     */
    private final WeakReference<UploadCallback> callback;

    /**
     * Kept so onResponse can tell which of the two requests a reply belongs to.
     */
    private HttpRequest tokenRequest;
    private HttpRequest notifyRequest;
    /**
     * Held in a field so the OSS uploader stays referenced while its upload runs.
     */
    private FileUploader uploader;
    /**
     * Item of the most recent upload call, read by every later step, so one instance handles one
     * upload at a time.
     */
    private ResourceItem currentFile;

    // 服务端地址信息
    private static String requestTokenUrl;
    private static String ossBaseUrl;
    private static String notifyServerUrl;

    /**
     * 配置服务端接收地址
     *
     * @param requestTokenUrl 请求token的地址
     * @param ossBaseUrl      oss地址
     * @param notifyServerUrl 上传成功通知的地址
     */
    public static void configure(String requestTokenUrl, String ossBaseUrl, String notifyServerUrl) {
        // Static fields, so the values apply to every instance, including ones already built, from
        // their next request onward.
        ResourceUploader.requestTokenUrl = requestTokenUrl;
        ResourceUploader.ossBaseUrl = ossBaseUrl;
        ResourceUploader.notifyServerUrl = notifyServerUrl;
    }

    /**
     * 初始化上传管理类
     *
     * @param context  上下文
     * @param ownerId  归属的id
     * @param callback 回调
     */
    public ResourceUploader(Context context, String ownerId, @Nullable UploadCallback callback) {
        this.context = context.getApplicationContext();
        if (context == null) {
            throw new NullPointerException("context can not null");
        }
        // configure must run before any instance is built, or these checks throw.
        if (requestTokenUrl == null) {
            throw new NullPointerException("requestTokenUrl can not null");
        }
        if (notifyServerUrl == null) {
            throw new NullPointerException("notifyServerUrl can not null");
        }

        this.ownerId = ownerId;
        // A null callback is wrapped too, so getCallback simply returns null later.
        this.callback = new WeakReference<>(callback);
    }

    /**
     * 开始上传资源
     *
     * @param item 资源实体
     */
    public void upload(@NonNull ResourceItem item) {
        // Recorded before the path check so a failure report still carries this item.
        this.currentFile = item;
        if (StringUtils.isEmpty(item.getSrcFilePath())) {
            Logger.warn(LogModule.UPLOAD, "srcFilePath can not null");
            notifyFailure();
            return;
        }

        prepareFile(item);
    }

    /**
     * 文件已存入存储 (各上传器调用): 删除临时压缩文件
     *
     * @param item 资源实体
     */
    public static void onUploadSuccess(@NonNull ResourceItem item) {
        // Cleanup only; the server notification runs from the uploader's completion callback, not
        // from here.
        deleteTempFile(item);
    }

    /**
     * 删除临时压缩文件
     *
     * @param item 资源实体
     */
    public static void deleteTempFile(@NonNull ResourceItem item) {
        // Returns early unless the item is flagged as temporary and has a target path, so a file
        // not marked temporary is left alone even when its path is set.
        if (item == null || !item.isTempFile() || TextUtils.isEmpty(item.getTargetFilePath())) {
            return;
        }
        File file = new File(item.getTargetFilePath());
        if (!file.exists()) {
            return;
        }
        // The delete result is only logged; a failed delete does not change the upload outcome.
        boolean isDeleted = file.delete();
        Logger.info(LogModule.UPLOAD, "Upload file success, delete temporary file"
                        + ", srcFilePath: [%s], targetFilePath: [%s], deleteResult: [%s]",
                item.getSrcFilePath(), item.getTargetFilePath(), String.valueOf(isDeleted));
    }

    /**
     * 获取回调
     *
     * @return 回调
     */
    private UploadCallback getCallback() {
        // Null when no callback was given or it has been collected.
        return callback != null ? callback.get() : null;
    }

    /**
     * 通知上传失败
     */
    private void notifyFailure() {
        UploadCallback callback = getCallback();
        if (callback != null) {
            // Reports the current item, which may already carry partial state such as the target
            // path or MD5 from steps done so far.
            callback.onComplete(false, currentFile);
        }
    }

    /**
     * 准备上传的文件资源
     */
    private void prepareFile(@NonNull final ResourceItem item) {
        // 异步计算图片MD5等信息
        new BaseAsyncTask<Void, Void, Void>() {
            // Runs off the main thread and only fills in fields of the item; onPostExecute judges
            // the outcome.
            @Override
            protected Void doInBackground(Void... voids) {
                // 是否需要压缩图片
                String resultFilePath = null;
                if (item.isNeedCompress()) {
                    // 检查是否已经存在被压缩过得文件了
                    if (!TextUtils.isEmpty(item.getTargetFilePath()) && item.getWidth() > 0 && item.getHeight() > 0) {
                        // A target path with positive width and height counts as an earlier
                        // compression result, so that file is reused instead of compressing again.
                        resultFilePath = item.getTargetFilePath();
                    } else {
                        // 压缩图片
                        resultFilePath = compressImage();
                    }
                } else {
                    // Without compression the source file itself is uploaded and hashed.
                    resultFilePath = item.getSrcFilePath();
                }

                // 如果文件存在则计算MD5
                if (!TextUtils.isEmpty(resultFilePath)) {
                    // The chosen path becomes the target path even for uncompressed items, and
                    // later steps treat it as the file to upload.
                    item.setTargetFilePath(resultFilePath);
                    // An MD5 already set is kept, so a repeated upload of the same item does not
                    // hash the file again.
                    if (StringUtils.isEmpty(item.getMd5())) {
                        item.setMd5(Md5Utils.getFileMd5(resultFilePath));
                    }
                    Logger.info(LogModule.UPLOAD, "Calculation file md5, srcFilePath: [%s], md5: [%s]"
                            , item.getSrcFilePath(), item.getMd5());
                }
                return null;
            }

            /**
             * 压缩图片
             *
             * @return 压缩后的文件路径
             */
            private String compressImage() {
                Logger.info(LogModule.UPLOAD, "Start compressing image"
                        + ", srcFilePath: [%s], targetFilePath: [%s]", item.getSrcFilePath(), item.getTargetFilePath());
                // A null or missing result makes compressImage return null, leaving the item's
                // target path unchanged for the checks in onPostExecute.
                File dstFile = BitmapLoader.compress(context, new File(item.getSrcFilePath()));
                if (dstFile != null && dstFile.exists()) {
                    // 压缩成功，记录参数
                    int[] imgWh = BitmapLoader.getImageSize(dstFile.getAbsolutePath());
                    // Dimensions come from the compressed file, not the source; index 0 is stored
                    // as width and index 1 as height.
                    item.setWidth(imgWh[0]);
                    item.setHeight(imgWh[1]);
                    return dstFile.getAbsolutePath();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // 文件检查完成开始上传
                if (TextUtils.isEmpty(item.getTargetFilePath()) || TextUtils.isEmpty(item.getMd5()) || !item.isValid()) {
                    // A missing target path, a missing MD5 or an item that reports itself invalid
                    // ends the upload here, logged as a compression failure whatever the cause.
                    Logger.info(LogModule.UPLOAD, "Compress image failed"
                            + ", srcFilePath: [%s], targetFilePath: [%s]", item.getSrcFilePath(), item.getTargetFilePath());
                    notifyFailure();
                    return;
                }

                // 备发环境上传文件
                if (EnvConfigLoader.loadEnvConfig().isBeifa()) {
                    // This branch sends the source path, not the compressed target, and skips the
                    // token, OSS and notify steps.
                    uploadImage(item.getSrcFilePath());
                } else {
                    // 请求accessToken
                    requestAccessToken(item);
                }
            }
        }.execute();
    }

    /**
     * 上传图片
     *
     * @param path 图片路径
     */
    private void uploadImage(String path) {
        // The file goes to a fixed API path as a multipart upload under the form key file,
        // declared as image/jpeg.
        String url = DomainManager.getApiUrl("/uploadIdentityCardPhoto");
        HttpRequest httpRequest = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .requestType(RequestType.UploadFile)
                .method(HttpMethod.HttpPost)
                .addParam("file", path)
                .file(new File(path))
                .fileKey("file")
                .mimeType("image/jpeg")
                .listener(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {
                            Log.d("上传文件", response.rawBody + "::");
                            final UploadCallback callback = getCallback();
                            // Success needs a non-null data field in the parsed payload; its value
                            // becomes the file id and the storage type is set to file.
                            JSONObject obj = JSON.parseObject(response.getData());
                            if (obj != null) {
                                String data = obj.getString("data");
                                if (data != null) {
                                    currentFile.setFileId(data);
                                    currentFile.setStorageType("file");
                                    callback.onComplete(true, currentFile);
                                } else {
                                    Logger.info(LogModule.UPLOAD, "Request accessToke failed"
                                                    + ", srcFilePath: [%s], targetFilePath: [%s]",
                                            currentFile.getSrcFilePath(), currentFile.getTargetFilePath());
                                    notifyFailure();
                                }

                            } else {
                                Logger.info(LogModule.UPLOAD, "Request accessToke failed"
                                                + ", srcFilePath: [%s], targetFilePath: [%s]",
                                        currentFile.getSrcFilePath(), currentFile.getTargetFilePath());
                                notifyFailure();
                            }
                        } catch (Exception e) {
                            // Parse errors and any other exception in this handler end as a
                            // failure report.
                            e.printStackTrace();
                            notifyFailure();
                        }
                    }
                }).build();
        httpRequest.execute();
    }

    /**
     * 请求accessToken
     *
     * @param item 资源实体
     */
    private void requestAccessToken(ResourceItem item) {
        // A missing company id is sent as an empty string in the parameter, while the resource
        // entry below receives it as is.
        AccessTokenParameter parameter = new AccessTokenParameter();
        if (item.getCompanyId() != null) {
            parameter.setCompanyId(item.getCompanyId());
        } else {
            parameter.setCompanyId("");
        }
        parameter.setResourcePath("app");
        parameter.setResourceType(item.getResourceType());

        AccessTokenResource resource = new AccessTokenResource();
        resource.setCompanyId(item.getCompanyId());
        resource.setBusinessType(item.getBusinessType());
        resource.setOwnerId(ownerId);
        resource.setOwnerType(item.getOwnerType().getValue());
        // The file type is set to image whatever kind of item is uploaded.
        resource.setFileType(FileType.IMAGE.getValue());
        resource.setFileHash(item.getMd5());
        // Naming by MD5 means identical content gives the same file name; the extension, when set,
        // is appended through StringUtils.concat.
        if (StringUtils.isNotEmpty(item.getFileExtension())) {
            resource.setFileName(StringUtils.concat(new String[]{item.getMd5(), item.getFileExtension()}));
        } else {
            resource.setFileName(item.getMd5());
        }
        parameter.addResource(resource);
        String body = JsonUtils.toJsonString(parameter);
        Logger.info(LogModule.UPLOAD, "Request accessToken, parameter: [%s]", body);

        // 发起请求
        tokenRequest = new HttpRequest.HttpRequestBuilder()
                .url(requestTokenUrl)
                .method(HttpMethod.HttpPost)
                .listener(this)
                .rawResponse(true)
                .apiName("requestAccessTokenApi")
                .body(RequestBody.create(ContentType.JSON, body))
                .build();
        // The reply reaches this object's onResponse, matched against tokenRequest; rawResponse is
        // set because the handler parses rawBody itself.
        tokenRequest.execute();
    }

    /**
     * 分析accessToken返回结果
     *
     * @param response HTTP响应
     */
    private void handleAccessTokenResponse(@NonNull HttpResponse response) {
        AccessTokenResponse tokenResponse = null;
        // Only a Success status is parsed; a parse error leaves tokenResponse null, which is
        // handled the same as a failed request.
        if (response.status == ResponseStatus.Success) {
            try {
                tokenResponse = JsonUtils.parseObject(response.rawBody, AccessTokenResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (tokenResponse != null) {
            // Stored on the item because notifyServer later reads the server token from it.
            this.currentFile.setAccessTokenResponse(tokenResponse);
            Logger.info(LogModule.UPLOAD, "Request accessToke success"
                            + ", srcFilePath: [%s], targetFilePath: [%s]",
                    currentFile.getSrcFilePath(), currentFile.getTargetFilePath());

            // 上传文件到oss上
            uploadToOss(currentFile, tokenResponse.getOssType());
        } else {
            Logger.info(LogModule.UPLOAD, "Request accessToke failed"
                            + ", srcFilePath: [%s], targetFilePath: [%s]",
                    currentFile.getSrcFilePath(), currentFile.getTargetFilePath());
            notifyFailure();
        }
    }

    /**
     * 上传文件到oss中
     *
     * @param item    资源实体
     * @param ossType oss类型
     */
    private void uploadToOss(@NonNull ResourceItem item, int ossType) {
        // The OSS type from the token reply picks the uploader; the base URL comes from configure.
        uploader = FileUploaderFactory.create(ossBaseUrl, ossType);
        uploader.upload(context, item, new UploadCallback() {
            @Override
            public void onComplete(boolean result, @NonNull ResourceItem item) {
                if (result) {
                    // Only a successful store moves on to notifying the server; progress events
                    // are ignored.
                    notifyServer();
                } else {
                    notifyFailure();
                }
            }

            @Override
            public void onProgress(@NonNull ResourceItem item, float progress) {
            }
        });
    }

    /**
     * 通知文件上传成功
     */
    private void notifyServer() {
        Map<String, String> map = new HashMap<>();
        // The token response was set in handleAccessTokenResponse before the OSS step, so it is
        // present on this path.
        map.put("serverToken", currentFile.getAccessTokenResponse().getServerToken());
        String body = JsonUtils.toJsonString(map);
        notifyRequest = new HttpRequest.HttpRequestBuilder()
                .url(notifyServerUrl)
                .method(HttpMethod.HttpPost)
                .listener(this)
                .rawResponse(true)
                .apiName("notifyServerApi")
                .body(RequestBody.create(ContentType.JSON, body))
                .build();
        notifyRequest.execute();
    }

    /**
     * 分析通知结果
     *
     * @param request  HTTP请求
     * @param response HTTP响应
     */
    private void handleNotifyResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        // Checks the reference and its referent separately; a collected callback just drops the
        // result.
        if (callback == null) {
            return;
        }
        UploadCallback callback = this.callback.get();
        if (callback == null) {
            return;
        }

        boolean uploadResult = false;
        if (response.status == ResponseStatus.Success) {
            // success defaults to false, so a body without it, or a parse that returns null,
            // reports failure.
            NotifyResponse notifyResponse = JsonUtils.parseObject(response.rawBody, NotifyResponse.class);
            if (notifyResponse != null) {
                uploadResult = notifyResponse.isSuccess();
            }
        }
        callback.onComplete(uploadResult, currentFile);
    }

    @Override
    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        // Replies are routed by comparing with the two stored requests; a reply matching neither
        // is ignored.
        if (request.isSameRequest(tokenRequest)) {
            // 处理请求token的返回结果
            handleAccessTokenResponse(response);
        } else if (request.isSameRequest(notifyRequest)) {
            // 处理通知的返回结果
            handleNotifyResponse(request, response);
        }
    }

    @Override
    public boolean onIntercept(@NonNull HttpRequest request, @NonNull Map<String, Object> mapParams) {
        // Returns true for every request and leaves mapParams untouched.
        return true;
    }

    @Override
    public void onStart(@NonNull HttpRequest req) {
    }

    /**
     * 上传通知返回
     */
    private static class NotifyResponse {
        /**
         * Bound from the notify reply's success field when JsonUtils.parseObject reads the body.
         */
        private boolean success;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }
}
