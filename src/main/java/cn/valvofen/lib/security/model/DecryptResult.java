/*
 * Immutable outcome of decrypting one ciphertext, pairing the input ciphertext with its clear text
 * or an error message.
 */
package cn.valvofen.lib.security.model;

import lombok.Getter;
import lombok.ToString;

/**
 * 一条密文的解密结果
 */
@Getter
@ToString
public class DecryptResult {
    private final String ciphertext;
    private final String clearText;
    private final String errorMsg;

    public DecryptResult(String ciphertext, String clearText, String errorMsg) {
        this.ciphertext = ciphertext;
        this.clearText = clearText;
        this.errorMsg = errorMsg;
    }
}
