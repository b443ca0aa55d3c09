/*
 * Holds one bid record: a public part and encryptedInfo, the payload. PublicInfo names the
 * certificate (CAInfo) whose key unwraps encryptedScret, and encryptionType is the symmetric
 * algorithm tied to that secret. status is a raw int; EnumAppChainStatus.fromValue maps it and
 * returns null for unknown values. @Keep keeps these classes and their members through code
 * shrinking.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.valvofen.lib.security.model.EnumSymmetryEncryptionType;

/**
 * 链上的一条投标信息: 公开部分与用对称密钥加密的项目信息
 */
@Keep
public class BSBidInfo {
    private PublicInfo publicInfo;
    /** 平台记录时间 */
    private long timestamp;
    /** 链上状态, 见 EnumAppChainStatus */
    private int status;
    /** 对称加密后的项目信息 */
    private String encryptedInfo;

    public PublicInfo getPublicInfo() {
        return publicInfo;
    }

    public void setPublicInfo(PublicInfo publicInfo) {
        this.publicInfo = publicInfo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEncryptedInfo() {
        return encryptedInfo;
    }

    public void setEncryptedInfo(String encryptedInfo) {
        this.encryptedInfo = encryptedInfo;
    }

    /**
     * 公开信息: 对称密钥(用证书加密)及其算法、交易中心
     */
    @Keep
    public static class PublicInfo {
        /**
         * Names the certificate whose private key is needed to recover encryptedScret.
         */
        private CAInfo enctyptCAInfo;
        private String encryptedScret;
        private EnumSymmetryEncryptionType encryptionType;
        private String platformName;

        public CAInfo getEnctyptCAInfo() {
            return enctyptCAInfo;
        }

        public void setEnctyptCAInfo(CAInfo enctyptCAInfo) {
            this.enctyptCAInfo = enctyptCAInfo;
        }

        public String getEncryptedScret() {
            return encryptedScret;
        }

        public void setEncryptedScret(String encryptedScret) {
            this.encryptedScret = encryptedScret;
        }

        public EnumSymmetryEncryptionType getEncryptionType() {
            return encryptionType;
        }

        public void setEncryptionType(EnumSymmetryEncryptionType encryptionType) {
            this.encryptionType = encryptionType;
        }

        public String getPlatformName() {
            return platformName;
        }

        public void setPlatformName(String platformName) {
            this.platformName = platformName;
        }
    }
}
