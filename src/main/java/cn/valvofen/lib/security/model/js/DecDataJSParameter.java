/*
 * Page request to decrypt one ciphertext with a user's private key. isValid needs every string
 * non-empty and an algorithm, and no generated toString includes the pin.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import lombok.Getter;
import lombok.Setter;

// 私钥解密请求
@Keep
@Getter
@Setter
public class DecDataJSParameter {
    private String caId;
    private String caUserId;
    private String pin;
    private EnumAlgorithm certAlgorithm;
    private String ciphertext;

    public boolean isValid() {
        return StringUtils.isNotEmpty(caId) && StringUtils.isNotEmpty(caUserId) && StringUtils.isNotEmpty(pin)
                && certAlgorithm != null && StringUtils.isNotEmpty(ciphertext);
    }
}
