/*
 * Page request to encrypt text with a user's key; unlike the other requests it has no isValid
 * check.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import lombok.Getter;
import lombok.Setter;

// 公钥加密请求
@Keep
@Getter
@Setter
public class EncDataJSParameter {
    private String pin;
    private String caUserId;
    // 待加密内容
    private String text;
}
