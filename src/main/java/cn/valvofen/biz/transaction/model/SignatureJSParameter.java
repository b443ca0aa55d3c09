/*
 * Collects the inputs for a signing request: company id, pin, QR code, CA user id, two flags, the
 * content to sign and an integer sign type. isValid checks only the QR code and, when a
 * certificate upload is requested, the CA user id; every other field is passed through untouched.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

@Keep
public class SignatureJSParameter {
    private String companyId;
    private String pin;
    private String qrCode;
    private String caUserId;
    /**
     * Decides whether isValid also demands a non-empty caUserId.
     */
    private boolean needUploadCert;
    private boolean pretreatmentPlaintext;
    private String signatureContent;

    /**
     * 签名类型
     */
    private int signType;

    /**
     * Example: with qrCode set, needUploadCert false and caUserId empty, this returns true; with
     * needUploadCert flipped to true and the same values, it returns false. An empty qrCode fails
     * whatever the flag.
     */
    public boolean isValid() {
        if(StringUtils.isEmpty(qrCode)) {
            return false;
        }
        if(needUploadCert && StringUtils.isEmpty(caUserId)) {
            return false;
        }

        return true;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getCaUserId() {
        return caUserId;
    }

    public void setCaUserId(String caUserId) {
        this.caUserId = caUserId;
    }

    public boolean isNeedUploadCert() {
        return needUploadCert;
    }

    public void setNeedUploadCert(boolean needUploadCert) {
        this.needUploadCert = needUploadCert;
    }

    public boolean isPretreatmentPlaintext() {
        return pretreatmentPlaintext;
    }

    public void setPretreatmentPlaintext(boolean pretreatmentPlaintext) {
        this.pretreatmentPlaintext = pretreatmentPlaintext;
    }

    public String getSignatureContent() {
        return signatureContent;
    }

    public void setSignatureContent(String signatureContent) {
        this.signatureContent = signatureContent;
    }

    public int getSignType() {
        return signType;
    }

    public void setSignType(int signType) {
        this.signType = signType;
    }

    /**
     * Appends every field, quoting the strings and leaving the two booleans and signType unquoted.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SignatureJSParameter{");
        sb.append("companyId='").append(companyId).append('\'');
        sb.append(", pin='").append(pin).append('\'');
        sb.append(", qrCode='").append(qrCode).append('\'');
        sb.append(", caUserId='").append(caUserId).append('\'');
        sb.append(", needUploadCert=").append(needUploadCert);
        sb.append(", pretreatmentPlaintext=").append(pretreatmentPlaintext);
        sb.append(", signatureContent='").append(signatureContent).append('\'');
        sb.append(", signType=").append(signType);
        sb.append('}');
        return sb.toString();
    }
}
