/*
 * Holds the inputs for verifying a signature: algorithm code, CA user ID, plaintext, signature
 * value and a pretreatment flag. It matches the signing parameter without the PIN and with the
 * signature added. isValid gates use by requiring a nonzero algorithm and a non-empty user ID,
 * plaintext and signature.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 验签参数
 */
@Keep
public class VerifySignatureJSParameter {
    /**
     * 算法
     */
    private int algorithm;
    /**
     * 用户ID
     */
    private String caUserId;
    /**
     * 签名明文
     */
    private String plaintext;
    /**
     * 签名的签名值
     */
    private String signature;
    /**
     * 是否预处理
     */
    private boolean pretreatmentPlaintext;

    /**
     * Checks run in the order algorithm, caUserId, plaintext, signature and stop at the first
     * failure. The algorithm test rejects only 0, the unset default. pretreatmentPlaintext is not
     * checked, so a request that never sets it passes and reads as false.
     */
    public boolean isValid(){
        if (algorithm == 0){
            return false;
        }

        if (StringUtils.isEmpty(caUserId)){
            return false;
        }

        if (StringUtils.isEmpty(plaintext)){
            return false;
        }

        if (StringUtils.isEmpty(signature)){
            return false;
        }

        return true;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public String getCaUserId() {
        return caUserId;
    }

    public void setCaUserId(String caUserId) {
        this.caUserId = caUserId;
    }

    public String getPlaintext() {
        return plaintext;
    }

    public void setPlaintext(String plaintext) {
        this.plaintext = plaintext;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Flag carried with the request; false unless a setter call changed it.
     */
    public boolean isPretreatmentPlaintext() {
        return pretreatmentPlaintext;
    }

    public void setPretreatmentPlaintext(boolean pretreatmentPlaintext) {
        this.pretreatmentPlaintext = pretreatmentPlaintext;
    }

    @Override
    public String toString() {
        return "VerifySignatureJSParameter{" +
                "algorithm=" + algorithm +
                ", caUserId='" + caUserId + '\'' +
                ", plaintext='" + plaintext + '\'' +
                ", signature='" + signature + '\'' +
                ", pretreatmentPlaintext=" + pretreatmentPlaintext +
                '}';
    }
}
