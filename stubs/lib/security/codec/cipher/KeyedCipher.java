package lib.security.codec.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stands in for the vendor's string cipher (no served twin): SM4-ECB with PKCS#7 padding under the
 * 16-character key, text in UTF-8, cipher text in Base64 (or hex in hex mode). Bouncy Castle does
 * the work. A wrong key or damaged text gives null.
 */
public class KeyedCipher {

    private String key;
    private boolean hexString;

    public void setKey(String key) {
        this.key = key;
    }

    public void setMode(boolean hexString) {
        this.hexString = hexString;
    }

    public String encrypt(String text) {
        try {
            byte[] out = run(true, text.getBytes(StandardCharsets.UTF_8));
            return hexString ? Hex.toHexString(out) : Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            return null;
        }
    }

    public String decrypt(String text) {
        try {
            byte[] in = hexString ? Hex.decode(text) : Base64.getDecoder().decode(text);
            return new String(run(false, in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] run(boolean encrypt, byte[] data) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(encrypt, new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        len += cipher.doFinal(out, len);
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
