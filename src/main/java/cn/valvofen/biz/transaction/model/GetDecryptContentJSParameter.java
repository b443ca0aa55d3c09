/*
 * Holds the arguments JS passes for fetching decrypt content: QR code, optional company id, and
 * optional channel uuid.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 获取解密内容的 JS 参数; 没有 uuid 时按二维码申请通道
 */
@Keep
public class GetDecryptContentJSParameter {
    private String qrCode;
    private String companyId;
    private String uuid;

    /**
     * 二维码是缓存的键, 必填
     */
    public boolean isValid() {
        // companyId and uuid may be missing; an empty QR code fails the same way null does.
        return StringUtils.isNotEmpty(qrCode);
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
}
