/*
 * Page request for two-step decryption. The private key for certAlgorithm first opens the digital
 * envelope to recover the symmetric key, which then decrypts the ciphertext under the chosen AES
 * mode.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumSymmetryEncryptionType;
import lombok.Getter;
import lombok.Setter;

// 解密数字信封及数据请求
@Keep
@Getter
@Setter
public class DecryptDigitalEnvelopeAndDataJSParameter {
    // 数据的对称加密算法
    private EnumSymmetryEncryptionType symmetricEncryptAlgorithm;
    private String caId;
    private String caUserId;
    private String pin;
    private EnumAlgorithm certAlgorithm;
    // 加密了对称密钥的数字信封
    private String digitalEnvelope;
    private String ciphertext;

    public boolean isValid() {
        // All seven fields are required. A null symmetric algorithm or null certificate algorithm
        // fails the check just as an empty string does.
        return symmetricEncryptAlgorithm != null && StringUtils.isNotEmpty(caId) && StringUtils.isNotEmpty(caUserId)
                && StringUtils.isNotEmpty(pin) && certAlgorithm != null && StringUtils.isNotEmpty(digitalEnvelope)
                && StringUtils.isNotEmpty(ciphertext);
    }
}
