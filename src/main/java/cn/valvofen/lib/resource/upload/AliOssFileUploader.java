/*
 * Uploads one resource item's target file to an Ali OSS bucket with the SDK's asynchronous put,
 * using short-lived STS credentials from the item's access token. upload stores the task and
 * callback in fields that the SDK callbacks later read. Progress is forwarded as a fraction, and
 * success or failure is posted as message 1 or 0 to a Handler. The Handler runs handleResult on
 * the thread that created the uploader; handleResult fills in the web URL and resource id and then
 * calls the UploadCallback. Because of the shared fields, each instance serves one upload at a
 * time.
 */
package cn.valvofen.lib.resource.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.resource.ResourceUploader;
import cn.valvofen.lib.resource.model.AccessTokenResource;
import cn.valvofen.lib.resource.model.ResourceItem;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AliOssFileUploader implements FileUploader, OSSCompletedCallback<PutObjectRequest, PutObjectResult>,OSSProgressCallback<PutObjectRequest>{

    /**
     * Set by upload and read by every SDK callback; a later upload call replaces both this and the
     * task.
     */
    private UploadCallback callback;
    private ResourceItem task;

    /**
     * The no-argument Handler binds to the Looper of the thread constructing this uploader. That
     * thread must therefore have a Looper, and the final result is delivered there rather than on
     * the SDK callback thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 1, sent from onSuccess, counts as success; onFailure sends 0.
            boolean isSuccess = msg.what ==1;
            handleResult(isSuccess);
        }
    };

    @Override
    public void upload(Context context, ResourceItem task, UploadCallback callback) {
        Logger.info(LogModule.UPLOAD, "Start uploading file, srcFile: [%s], targetFile: [%s]", task.getSrcFilePath(), task.getTargetFilePath());
        this.task = task;
        this.callback = callback;

        // The key id, secret and security token all come from the access token's Ali OSS result,
        // so both the access token and that result must be non-null here.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(task.getAccessToken().getAliOSSResult().getAccessKeyId(),
                task.getAccessToken().getAliOSSResult().getAccessKeySecret(),
                task.getAccessToken().getAliOSSResult().getSecurityToken());
        // The token's root URL is the endpoint the client talks to.
        OSS oss = new OSSClient(context.getApplicationContext(), task.getAccessToken().getAliOSSResult().getRootUrl(), credentialProvider);
        String key= "";

        // The object key is the resource URL of the first resource whose hash equals the task's
        // hash; with no match the key stays empty.
        for (AccessTokenResource resource : task.getAccessToken().getResources())
        {
            if (resource.getFileHash() != null
                    && resource.getFileHash().equals(task.getFileHash()))
            {

                key = resource.getResourceUrl();
                break;
            }
        }
        // Puts the task's target file path, not its source path, into the token's bucket under
        // that key.
        PutObjectRequest put = new PutObjectRequest(task.getAccessToken().getAliOSSResult().getBucketName(), key, task.getTargetFilePath());
        put.setProgressCallback(this);

        // Returns at once; the SDK later calls onProgress and then onSuccess or onFailure on this
        // object.
        oss.asyncPutObject(put, this);
    }

    @Override
    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
        // Gives a fraction from 0 to 1: for example, 512 of 2048 bytes gives 0.25. A zero total
        // reports 0 instead of the NaN or infinity that a double division would yield.
        double progress = totalSize == 0 ? 0 : currentSize * 1.0 / totalSize;
        if (callback != null) {
            callback.onProgress(task, (float) progress);
        }
    }

    @Override
    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        // ResourceUploader is notified before the message is posted, so at that point handleResult
        // has not yet filled in webUrl and resourceId.
        ResourceUploader.onUploadSuccess(task);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onFailure(PutObjectRequest request, ClientException e, ServiceException e2) {
        if (e != null) {
            // 本地异常如网络异常等
            e.printStackTrace();

        }
        if (e2 != null) {
            // 服务异常
            Logger.warn(LogModule.UPLOAD, "Upload file fail, srcFile: [%s], targetFile: [%s], errorCode: [%s], requestId: [%s], hostId: [%s], rawMessage: [%s]",
                    task.getSrcFilePath(), task.getTargetFilePath(),e2.getErrorCode(), e2.getRequestId(), e2.getHostId(), e2.getRawMessage());
        }
        // Posted whether the cause was local, from the service, or neither exception was given, so
        // the callback hears of every failure.
        handler.sendEmptyMessage(0);
    }



    /**
     * Fills in webUrl and resourceId from the resource whose hash matches the task hash (the first
     * resource in the list when none matches), then reports the result.
     * A missing list leaves both null, and they still overwrite the task's values.
     */
    private void handleResult(boolean isSuccess)
    {
        if(isSuccess)
        {
            Logger.info(LogModule.UPLOAD, "Upload file success, srcFile: [%s], targetFile: [%s]", task.getSrcFilePath(), task.getTargetFilePath());

            String webUrl = null;
            String resourceId = null;
            if(task.getAccessToken().getResources() !=null &&
                    task.getAccessToken().getResources().size()>0)
            {
                AccessTokenResource resource = task.getAccessToken().getResources().get(0);
                for (AccessTokenResource candidate : task.getAccessToken().getResources())
                {
                    if (candidate.getFileHash() != null
                            && candidate.getFileHash().equals(task.getFileHash()))
                    {
                        resource = candidate;
                        break;
                    }
                }

                resourceId = resource.getResourceId();

                if(StringUtils.isNotEmpty(resource.getResourceUrl()))
                {
                    try {
                        // Builds https, then the bucket, a dot, the root URL, a slash and the
                        // encoded key. For example, the key a/b c.jpg encodes to a%2Fb+c.jpg; then
                        // + becomes %20 and %2F becomes /, leaving a/b%20c.jpg.
                        webUrl = StringUtils.concat("https://", task
                                .getAccessToken()
                                .getAliOSSResult()
                                .getBucketName(), ".", task
                                .getAccessToken()
                                .getAliOSSResult()
                                .getRootUrl(), "/", URLEncoder
                                .encode(resource.getResourceUrl(),"utf-8").replace("+", "%20").replace("%2F", "/"));
                    } catch (UnsupportedEncodingException e) {
                        // If this is reached, webUrl stays null while resourceId is still set.
                        e.printStackTrace();
                    }

                }

            }
            task.setWebUrl(webUrl);
            task.setResourceId(resourceId);
            if(callback !=null)
            {
                callback.onComplete(true, task);
            }

        }else
        {
            // The failure path leaves the task's webUrl and resourceId as they were.
            Logger.warn(LogModule.UPLOAD, "Upload file failed, srcFile: [%s], targetFile: [%s]", task.getSrcFilePath(), task.getTargetFilePath());
            if(callback !=null)
            {
                callback.onComplete(false, task);
            }
        }
    }
}
