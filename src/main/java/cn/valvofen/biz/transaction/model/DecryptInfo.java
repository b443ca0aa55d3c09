/*
 * Immutable decryption result that pairs a ciphertext with its clear text or an error message; all
 * three are set only through the constructor, and none is checked.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

/**
 * 一条解密结果, 上传给服务端
 */
@Keep
public class DecryptInfo {
    private String ciphertext;
    private String clearText;
    private String errorMsg;

    public DecryptInfo(String ciphertext, String clearText, String errorMsg) {
        this.ciphertext = ciphertext;
        this.clearText = clearText;
        this.errorMsg = errorMsg;
    }

    public String getCiphertext() {
        return ciphertext;
    }

    public String getClearText() {
        return clearText;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
