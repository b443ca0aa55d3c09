/*
 * Holds the answer to an upload-token request: the storage kind as an int, the server token, the
 * resources with their storage paths, and one credentials object for each storage kind. Every part
 * is a plain field behind a getter and setter pair, so what is present depends entirely on what
 * was filled in. ResourceItem keeps one of these and returns it through getAccessToken.
 */
package cn.valvofen.lib.resource.model;

import java.util.List;

/**
 * 上传 token 的返回: 存储方式 (ossType), 通知服务端用的 serverToken, 各资源的存储路径, 以及阿里云 OSS
 * 的临时凭证或本地存储的 token
 */
public class AccessTokenResponse {

    /**
     * The only ossType constant defined here; callers compare getOssType() against it.
     */
    public static final int OSS_TYPE_ALI = 1;

    private int ossType;
    private String serverToken;
    /**
     * Each entry comes back with resourceUrl and resourceId set, as described in
     * AccessTokenResource.
     */
    private List<AccessTokenResource> resources;
    private AliOSSResult aliOSSResult;
    private LocalOSSResult localOSSResult;

    public int getOssType() {
        return ossType;
    }

    public void setOssType(int ossType) {
        this.ossType = ossType;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public List<AccessTokenResource> getResources() {
        return resources;
    }

    public void setResources(List<AccessTokenResource> resources) {
        this.resources = resources;
    }

    public AliOSSResult getAliOSSResult() {
        return aliOSSResult;
    }

    public void setAliOSSResult(AliOSSResult aliOSSResult) {
        this.aliOSSResult = aliOSSResult;
    }

    public LocalOSSResult getLocalOSSResult() {
        return localOSSResult;
    }

    public void setLocalOSSResult(LocalOSSResult localOSSResult) {
        this.localOSSResult = localOSSResult;
    }

    /**
     * 阿里云 OSS 的 STS 临时凭证
     */
    public static class AliOSSResult {
        /**
         * accessKeyId, accessKeySecret and securityToken together make up one set of STS temporary
         * credentials, and all three are needed to sign requests.
         */
        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;
        /**
         * The base address under which stored files are reached.
         */
        private String rootUrl;
        /**
         * The bucket the files are written to.
         */
        private String bucketName;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public void setAccessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public void setSecurityToken(String securityToken) {
            this.securityToken = securityToken;
        }

        public String getRootUrl() {
            return rootUrl;
        }

        public void setRootUrl(String rootUrl) {
            this.rootUrl = rootUrl;
        }

        public String getBucketName() {
            return bucketName;
        }

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }
    }

    /**
     * 本地存储: 上传用的 token 和文件的访问根地址
     */
    public static class LocalOSSResult {
        /**
         * Unlike the OSS result, this holds a single token and no key pair.
         */
        private String securityToken;
        private String rootUrl;

        public String getSecurityToken() {
            return securityToken;
        }

        public void setSecurityToken(String securityToken) {
            this.securityToken = securityToken;
        }

        public String getRootUrl() {
            return rootUrl;
        }

        public void setRootUrl(String rootUrl) {
            this.rootUrl = rootUrl;
        }
    }
}
