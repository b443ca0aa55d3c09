/*
 * Chooses the uploader: the Ali OSS type gets the OSS SDK uploader, and every other type gets the
 * token HTTP uploader for the URL.
 */
package cn.valvofen.lib.resource.upload;

import cn.valvofen.lib.resource.model.AccessTokenResponse;

public class FileUploaderFactory {
    /**
     * 获取FileUploader实例
     * @param url 文件上传地址，仅非阿里云OSS上传方式时使用
     */
    public static FileUploader create(String url, int ossType) {
        if (ossType == AccessTokenResponse.OSS_TYPE_ALI) {
            return new AliOssFileUploader();
        }
        return new TokenFileUploader(url);
    }
}
