/*
 * Contract for uploaders: start sending one resource item, reporting through a callback.
 */
package cn.valvofen.lib.resource.upload;

import android.content.Context;

import cn.valvofen.lib.resource.model.ResourceItem;

/**
 * 上传器接口
 */

public interface FileUploader {

    void upload(Context c, ResourceItem item, UploadCallback callback);
}
