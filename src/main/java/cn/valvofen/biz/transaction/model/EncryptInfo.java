/*
 * Describes one encrypted key from EncryptInfoResponse: CA id, CA user id, algorithm and public
 * key name whose certificate must decrypt encryptedSecret. It carries the same identification
 * fields as BSSignInfo but has no isValid, so callers check the fields themselves.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.valvofen.lib.security.model.net.EnumCertAlgorithm;

/**
 * 一条待解密的投标文件密钥: 用哪个用户的加密证书加密
 */
@Keep
public class EncryptInfo {
    private String caId;
    private String caUserId;
    private EnumCertAlgorithm algorithm;
    /**
     * Public key of the certificate that did the encrypting.
     */
    private String pubKey;
    /** 加密后的密钥 */
    private String encryptedSecret;

    public String getCaId() {
        return caId;
    }

    public void setCaId(String caId) {
        this.caId = caId;
    }

    public String getCaUserId() {
        return caUserId;
    }

    public void setCaUserId(String caUserId) {
        this.caUserId = caUserId;
    }

    public EnumCertAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(EnumCertAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getEncryptedSecret() {
        return encryptedSecret;
    }

    public void setEncryptedSecret(String encryptedSecret) {
        this.encryptedSecret = encryptedSecret;
    }
}
