/*
 * Describes one resource in an upload-token exchange through plain getter and setter pairs. The
 * client fills in the company, business type, owner, file type, hash and file name. The answer
 * fills in resourceUrl and resourceId. The class does no checking, so every field keeps whatever
 * value was last set, null included.
 */
package cn.valvofen.lib.resource.model;

/**
 * 一个待上传的资源: 请求 token 时由客户端填写, 服务端返回时带上存储路径 (resourceUrl) 和资源 id
 */
public class AccessTokenResource {

    private String companyId;
    private String businessType;
    private String ownerId;
    private int ownerType;
    private int fileType;
    /**
     * Matches ResourceItem.getFileHash, which returns that item's md5 under this name.
     */
    private String fileHash;
    private String fileName;
    private String resourceUrl;
    private String resourceId;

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

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
