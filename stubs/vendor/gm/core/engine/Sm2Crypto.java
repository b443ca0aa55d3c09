package vendor.gm.core.engine;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import quatetix.saas.mobileshield.sdk.SdkException;

/**
 * Stands in for the vendor SM2 library's public-key encryption (no served twin): the cipher text is
 * C1 (x || y, 64 bytes, no 04 prefix) || C3 || C2, as the SDK's envelope code lays it out. Bouncy
 * Castle's SM2Engine does the work.
 */
public class Sm2Crypto {

    static ECDomainParameters domain() {
        Sm2Context ctx = Sm2Context.getInstance();
        return new ECDomainParameters(ctx.curve, ctx.g, ctx.n);
    }

    /** @param publicKey 64 bytes x || y, or 65 with the 04 prefix */
    public static byte[] encrypt(byte[] publicKey, byte[] plain) throws SdkException {
        try {
            byte[] point = publicKey;
            if (point.length == 64) {
                point = new byte[65];
                point[0] = 4;
                System.arraycopy(publicKey, 0, point, 1, 64);
            }
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(
                    Sm2Context.getInstance().curve.decodePoint(point), domain()), new SecureRandom()));
            byte[] out = engine.processBlock(plain, 0, plain.length);
            byte[] cipher = new byte[out.length - 1];
            System.arraycopy(out, 1, cipher, 0, cipher.length);
            return cipher;
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw new SdkException("sm2 encrypt failed: " + e.getMessage());
        }
    }

    public static byte[] decrypt(byte[] privateKey, byte[] cipher) throws SdkException {
        try {
            byte[] in = new byte[cipher.length + 1];
            in[0] = 4;
            System.arraycopy(cipher, 0, in, 1, cipher.length);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), domain()));
            return engine.processBlock(in, 0, in.length);
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw new SdkException("sm2 decrypt failed: " + e.getMessage());
        }
    }
}
