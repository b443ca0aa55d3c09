/*
 * Carries a user id, uuid and CA user id together with up to four public keys, SM2 and RSA
 * variants each for signing and encryption, all four marked Exclude. The convenience constructor
 * fills only the SM2 pair, so the RSA keys stay null until their setters are called.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.annotation.Exclude;

@Keep
public class UploadCertParameter {
    private String userId;
    private String uuid;
    private String caUserId;

    /**
     * Each key is held as a plain String exactly as supplied; this class checks neither its format
     * nor whether it is empty.
     */
    @Exclude
    private String sm2SignPubKey;

    @Exclude
    private String sm2EncryptPubKey;

    @Exclude
    private String rsaSignPubKey;

    @Exclude
    private String rsaEncryptPubKey;


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UploadCertParameter() {
    }

    /**
     * Takes the SM2 signing key before the SM2 encryption key; both are Strings, so swapping the
     * arguments compiles and stores them crossed.
     */
    public UploadCertParameter(String userId, String uuid, String caUserId, String sm2SignPubKey, String sm2EncryptPubKey) {
        this.userId = userId;
        this.uuid = uuid;
        this.caUserId = caUserId;
        this.sm2SignPubKey = sm2SignPubKey;
        this.sm2EncryptPubKey = sm2EncryptPubKey;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCaUserId() {
        return caUserId;
    }

    public void setCaUserId(String caUserId) {
        this.caUserId = caUserId;
    }

    public String getSm2SignPubKey() {
        return sm2SignPubKey;
    }

    public void setSm2SignPubKey(String sm2SignPubKey) {
        this.sm2SignPubKey = sm2SignPubKey;
    }

    public String getSm2EncryptPubKey() {
        return sm2EncryptPubKey;
    }

    public void setSm2EncryptPubKey(String sm2EncryptPubKey) {
        this.sm2EncryptPubKey = sm2EncryptPubKey;
    }

    public String getRsaSignPubKey() {
        return rsaSignPubKey;
    }

    public void setRsaSignPubKey(String rsaSignPubKey) {
        this.rsaSignPubKey = rsaSignPubKey;
    }

    public String getRsaEncryptPubKey() {
        return rsaEncryptPubKey;
    }

    public void setRsaEncryptPubKey(String rsaEncryptPubKey) {
        this.rsaEncryptPubKey = rsaEncryptPubKey;
    }

    /**
     * Lists the uuid, the CA user id and all four keys, but leaves out userId.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("UploadCertParameter{");
        sb.append("uuid='").append(uuid).append('\'');
        sb.append(", caUserId='").append(caUserId).append('\'');
        sb.append(", sm2SignPubKey='").append(sm2SignPubKey).append('\'');
        sb.append(", sm2EncryptPubKey='").append(sm2EncryptPubKey).append('\'');
        sb.append(", rsaSignPubKey='").append(rsaSignPubKey).append('\'');
        sb.append(", rsaEncryptPubKey='").append(rsaEncryptPubKey).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
