package vendor.gm.core.engine;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** Stands in for the vendor SM4 cipher (no served twin): ECB and CBC over Bouncy Castle's SM4Engine. */
public class Sm4Cipher {

    public void initEncryptKey(Sm4Params params, byte[] key) {
        params.mode = 1;
        params.key = key.clone();
    }

    public void initDecryptKey(Sm4Params params, byte[] key) {
        params.mode = 0;
        params.key = key.clone();
    }

    public byte[] ecbProcess(Sm4Params params, byte[] data) throws InvalidCipherTextException {
        return process(params, new SM4Engine(), new KeyParameter(params.key), data);
    }

    public byte[] cbcProcess(Sm4Params params, byte[] iv, byte[] data) throws InvalidCipherTextException {
        return process(params, CBCBlockCipher.newInstance(new SM4Engine()),
                new ParametersWithIV(new KeyParameter(params.key), iv), data);
    }

    private static byte[] process(Sm4Params params, BlockCipher engine, org.bouncycastle.crypto.CipherParameters key,
                                  byte[] data) throws InvalidCipherTextException {
        BufferedBlockCipher cipher = params.padding
                ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding()) : new DefaultBufferedBlockCipher(engine);
        cipher.init(params.mode == 1, key);
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        len += cipher.doFinal(out, len);
        if (len == out.length) {
            return out;
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
