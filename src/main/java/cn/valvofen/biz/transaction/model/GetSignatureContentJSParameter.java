/*
 * Holds the arguments JS passes for fetching content to sign: company id, QR code, a flag saying
 * whether a certificate must be uploaded, and the CA user id to upload under.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 获取待签名内容的 JS 参数
 */
@Keep
public class GetSignatureContentJSParameter {
    private String companyId;
    private String qrCode;
    private boolean needUploadCert;
    private String caUserId;

    /**
     * 与 SignatureJSParameter 相同: 需要二维码, 上传证书时需要 caUserId
     */
    public boolean isValid() {
        if (StringUtils.isEmpty(qrCode)) {
            return false;
        }
        // With needUploadCert false a QR code alone passes; with it true caUserId must also be
        // non-empty. companyId is never checked.
        return !needUploadCert || StringUtils.isNotEmpty(caUserId);
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public boolean isNeedUploadCert() {
        return needUploadCert;
    }

    public void setNeedUploadCert(boolean needUploadCert) {
        this.needUploadCert = needUploadCert;
    }

    public String getCaUserId() {
        return caUserId;
    }

    public void setCaUserId(String caUserId) {
        this.caUserId = caUserId;
    }
}
