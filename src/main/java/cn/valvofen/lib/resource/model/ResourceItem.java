/*
 * Tracks one file through compression and upload, and is written back to the page as JSON. The
 * constructor fixes what the item is: name, suffix, owner and resource type, compress flag, source
 * path and temp flag. Setters then record the compressed target, md5, size, upload token and
 * stored address as each step finishes. fastjson serializes through getters, so the serialize =
 * false marks keep isValid, the duplicate hash and token getters and the token itself out of
 * toJson.
 */
package cn.valvofen.lib.resource.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * 待上传的资源: 源文件, 压缩后的文件和它的 MD5, 上传 token, 以及上传后的地址
 */
public class ResourceItem {

    private String fileName;
    /**
     * The final fields are fixed at construction; fileName and srcFilePath can still be replaced
     * through their setters.
     */
    private final String fileSuffix;
    private final OwnerType ownerType;
    private final MediaCategory resourceType;
    private final boolean needCompress;
    private String srcFilePath;
    private final boolean tempFile;

    private String targetFilePath;
    private String md5;
    private int width;
    private int height;
    private String fileExtension;
    private String companyId;
    private String businessType;
    private String fileId;
    private String storageType;
    private String webUrl;
    private String resourceId;
    /**
     * Holds the credentials for this upload, which is why it is kept out of toJson.
     */
    private AccessTokenResponse accessTokenResponse;

    public ResourceItem(String fileName, String fileSuffix, OwnerType ownerType, MediaCategory resourceType,
                        boolean needCompress, String srcFilePath, boolean tempFile) {
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
        this.ownerType = ownerType;
        this.resourceType = resourceType;
        this.needCompress = needCompress;
        this.srcFilePath = srcFilePath;
        this.tempFile = tempFile;
    }

    /**
     * The upload needs both types for its token request.
     */
    @JSONField(serialize = false)
    public boolean isValid() {
        // Only the two enum types are checked, so an item with a null path or name still passes.
        return ownerType != null && resourceType != null;
    }

    /**
     * 上传后的地址: the stored file's web address, or, for an upload answered with a file id
     * only, that id.
     */
    public String getUrl() {
        // A non-empty webUrl wins; a null or empty one falls back to fileId, which may itself be
        // null. With webUrl "" and fileId "f1", the result is "f1".
        return webUrl != null && !webUrl.isEmpty() ? webUrl : fileId;
    }

    /**
     * 回传给页面的 JSON (without the upload token).
     */
    public String toJson() {
        // Because fastjson reads getters, getUrl adds a url key beside webUrl and fileId, while
        // getters marked serialize = false are left out.
        return JSON.toJSONString(this);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public OwnerType getOwnerType() {
        return ownerType;
    }

    public MediaCategory getResourceType() {
        return resourceType;
    }

    public boolean isNeedCompress() {
        return needCompress;
    }

    public boolean isTempFile() {
        return tempFile;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * The md5, under the name the storage uses.
     */
    @JSONField(serialize = false)
    public String getFileHash() {
        // Kept out of JSON so the hash is written only once, under md5.
        return md5;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Without this mark, the token response and its credentials would be written into the page
     * JSON.
     */
    @JSONField(serialize = false)
    public AccessTokenResponse getAccessTokenResponse() {
        return accessTokenResponse;
    }

    public void setAccessTokenResponse(AccessTokenResponse accessTokenResponse) {
        this.accessTokenResponse = accessTokenResponse;
    }

    /**
     * The token response, under the name the uploaders use.
     */
    @JSONField(serialize = false)
    public AccessTokenResponse getAccessToken() {
        // Returns the same object as getAccessTokenResponse and is likewise kept out of JSON.
        return accessTokenResponse;
    }

    @Override
    public String toString() {
        // Uses getUrl, so the printed url already applies the fallback to fileId.
        return "ResourceItem{srcFilePath='" + srcFilePath + "', targetFilePath='" + targetFilePath
                + "', md5='" + md5 + "', url='" + getUrl() + "'}";
    }
}
