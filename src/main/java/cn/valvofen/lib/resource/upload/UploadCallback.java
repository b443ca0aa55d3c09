package cn.valvofen.lib.resource.upload;

import android.support.annotation.NonNull;

import cn.valvofen.lib.resource.model.ResourceItem;

/**
 * 上传回调
 */

public interface UploadCallback {

    /**
     * 上传进度回调
     * @param task 正在上传的资源
     * @param progress 上传进度，取值 0.0-1.0
     */
    void onProgress(@NonNull ResourceItem task, float progress);

    /**
     * 上传完成
     * @param success 是否成功
     * @param task 上传的资源
     */
    void onComplete(boolean success, @NonNull ResourceItem task);
}
