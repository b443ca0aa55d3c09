/*
 * Page request to decrypt several ciphertexts with one user's private key. No toString is
 * generated, so the pin is not part of any Lombok string.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import java.util.List;

import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import lombok.Getter;
import lombok.Setter;

// 批量解密请求
@Keep
@Getter
@Setter
public class BatchDecryptDatasJSParameter {
    private String caId;
    private String caUserId;
    private String pin;
    private EnumAlgorithm certAlgorithm;
    private List<String> ciphertexts;

    /**
     * Requires every string field to be non-empty, an algorithm, and at least one ciphertext. The
     * individual list entries are not checked.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(caId) && StringUtils.isNotEmpty(caUserId) && StringUtils.isNotEmpty(pin)
                && certAlgorithm != null && ciphertexts != null && !ciphertexts.isEmpty();
    }
}
