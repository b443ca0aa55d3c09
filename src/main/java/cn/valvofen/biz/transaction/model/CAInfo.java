/*
 * Names a certificate by CA id, CA user id and algorithm, with no public key and no validation;
 * BSBidInfo.PublicInfo uses it for the certificate tied to the encrypted secret.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.valvofen.lib.security.model.net.EnumCertAlgorithm;

/**
 * 加密所用的证书: CA、用户与算法
 */
@Keep
public class CAInfo {
    private String caId;
    private String caUserId;
    private EnumCertAlgorithm algorithm;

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
}
