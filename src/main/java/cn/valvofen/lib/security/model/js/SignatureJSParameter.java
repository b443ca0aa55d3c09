/*
 * Holds the inputs for a signing request: algorithm code, CA user ID, PIN, plaintext and a
 * pretreatment flag, filled through setters and gated by isValid. isValid needs a nonzero
 * algorithm and a non-empty user ID, PIN and plaintext. The pretreatment flag is never checked, so
 * leaving it at its false default still passes.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 签名参数
 */
@Keep
public class SignatureJSParameter {
    /**
     * Algorithm codes for the algorithm field; 0, the int default, means unset, and that is the
     * value isValid rejects.
     */
    public static final int RSA = 1;
    public static final int SM2 = 2;
    /**
     * 算法
     */
    private int algorithm;
    /**
     * 用户ID
     */
    private String caUserId;
    /**
     * 密码
     */
    private String pin;
    /**
     * 签名明文
     */
    private String plaintext;
    /**
     * 是否预处理
     */
    private boolean pretreatmentPlaintext;

    /**
     * Checks algorithm, caUserId, pin and plaintext in that order and returns false at the first
     * missing one. The algorithm test rejects only 0, so any other code passes; a string fails
     * when StringUtils.isEmpty reports it empty.
     */
    public boolean isValid(){
        if (algorithm == 0){
            return false;
        }

        if (StringUtils.isEmpty(caUserId)){
            return false;
        }

        if (StringUtils.isEmpty(pin)){
            return false;
        }

        if (StringUtils.isEmpty(plaintext)){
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

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPlaintext() {
        return plaintext;
    }

    public void setPlaintext(String plaintext) {
        this.plaintext = plaintext;
    }

    public boolean isPretreatmentPlaintext() {
        return pretreatmentPlaintext;
    }

    public void setPretreatmentPlaintext(boolean pretreatmentPlaintext) {
        this.pretreatmentPlaintext = pretreatmentPlaintext;
    }

    @Override
    public String toString() {
        return "SignatureJSParameter{" +
                "algorithm=" + algorithm +
                ", caUserId='" + caUserId + '\'' +
                ", pin='" + pin + '\'' +
                ", plaintext='" + plaintext + '\'' +
                ", pretreatmentPlaintext='" + pretreatmentPlaintext + '\'' +
                '}';
    }
}
