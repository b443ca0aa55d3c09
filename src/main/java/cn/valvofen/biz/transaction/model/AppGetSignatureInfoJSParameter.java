/*
 * Holds the QR code that JS passes when asking for signature info; isValid accepts it only when
 * that code is neither null nor empty.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 查询开标时签名信息的 JS 参数; 原 JSON 原样发给服务端
 */
@Keep
public class AppGetSignatureInfoJSParameter {
    private String qrCode;

    public boolean isValid() {
        return StringUtils.isNotEmpty(qrCode);
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
}
