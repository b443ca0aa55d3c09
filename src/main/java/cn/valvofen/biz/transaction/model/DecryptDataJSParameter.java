/*
 * Holds the arguments JS passes for decrypting: QR code, company id, channel uuid, PIN, and
 * decryptContent, which is content fetched earlier. Only qrCode and pin are required by isValid.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 解密投标文件密钥的 JS 参数; decryptContent 非空时解密之前获取到的内容
 */
@Keep
public class DecryptDataJSParameter {
    private String qrCode;
    private String companyId;
    private String uuid;
    /**
     * Kept as a plain String field with a getter and setter.
     */
    private String pin;
    private String decryptContent;

    /**
     * 二维码与 PIN 必填
     */
    public boolean isValid() {
        // companyId, uuid and decryptContent are not checked; an empty string fails the same way
        // null does.
        return StringUtils.isNotEmpty(qrCode) && StringUtils.isNotEmpty(pin);
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getDecryptContent() {
        return decryptContent;
    }

    public void setDecryptContent(String decryptContent) {
        this.decryptContent = decryptContent;
    }
}
