/*
 * Describes the certificate that must make a signature: CA id, CA user id, public key and
 * algorithm. isValid decides whether the data is usable.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.security.model.net.EnumCertAlgorithm;

/**
 * CA 签名信息: 用哪个用户的哪张证书签名
 */
@Keep
public class BSSignInfo {
    private String caId;
    private String caUserId;
    /** 签名证书公钥, 签名前与本机证书比对 */
    private String pubKey;
    private EnumCertAlgorithm algorithm;

    public boolean isValid() {
        // caId is not checked; caUserId and pubKey fail on both null and empty, and algorithm
        // fails only on null.
        return StringUtils.isNotEmpty(caUserId) && StringUtils.isNotEmpty(pubKey) && algorithm != null;
    }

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

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public EnumCertAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(EnumCertAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String toString() {
        // The public key appears in full in this string.
        return "BSSignInfo{caId='" + caId + "', caUserId='" + caUserId + "', pubKey='" + pubKey
                + "', algorithm=" + algorithm + '}';
    }
}
