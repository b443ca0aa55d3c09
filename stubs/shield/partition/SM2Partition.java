package shield.partition;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodSM2;
import vendor.gm.core.engine.Sm2Context;
import vendor.gm.core.engine.Sm2Crypto;
import vendor.gm.core.engine.Sm2Result;

/**
 * Stands in for the native library libSM2Partition (not in the tree): the device side of the two-party
 * SM2 scheme, as a Robolectric shadow of RequestMethodSM2's native methods (robolectric.properties names
 * the package in instrumentedPackages, so loadLibrary is skipped, and this class in shadows).
 * The device keeps d1, the server d2; the joint private key is d = (d1 d2)^-1 - 1, so P = d2^-1 (d1^-1 G) - G.
 * Co-sign: Q1 = k1 G goes to the server, which answers r = e + x(k3 Q1 + k2 G), s2 = d2 k3, s3 = d2 (r + k2);
 * s = d1 k1 s2 + d1 s3 - r. Co-decrypt: T1 = d1^-1 C1; the server answers d2^-1 T1, which is d C1 + C1.
 * Key pairs are 100 bytes: bits (4, little endian) || private (32) || x (32) || y (32).
 */
@Implements(RequestMethodSM2.class)
public class SM2Partition {

    private static final Sm2Context SM2 = Sm2Context.getInstance();
    private static final SecureRandom RANDOM = new SecureRandom();

    static BigInteger randomScalar() {
        BigInteger k;
        do {
            k = new BigInteger(256, RANDOM);
        } while (k.signum() == 0 || k.compareTo(SM2.n) >= 0);
        return k;
    }

    static byte[] raw(ECPoint p) {
        byte[] encoded = p.normalize().getEncoded(false);
        return Arrays.copyOfRange(encoded, 1, 65);
    }

    static ECPoint point(byte[] raw, int offset) {
        byte[] encoded = new byte[65];
        encoded[0] = 4;
        System.arraycopy(raw, offset, encoded, 1, 64);
        return SM2.curve.decodePoint(encoded);
    }

    private static byte[] keyPair(BigInteger secret, ECPoint pub) {
        byte[] out = new byte[100];
        out[1] = 1; // 256 bits
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, secret), 0, out, 4, 32);
        System.arraycopy(raw(pub), 0, out, 36, 64);
        return out;
    }

    /** The device share d1 with d1^-1 G, the value the server needs to make the joint key. */
    @Implementation
    protected byte[] clientRegister(byte[] data) {
        BigInteger d1 = randomScalar();
        return keyPair(d1, SM2.g.multiply(d1.modInverse(SM2.n)));
    }

    /** A one-time k1 with Q1 = k1 G for one co-signature. */
    @Implementation
    protected byte[] clientBusiness(byte[] data) {
        BigInteger k1 = randomScalar();
        return keyPair(k1, SM2.g.multiply(k1));
    }

    /** serverSign: bits (4) || r || s2 || s3; gives r || s. */
    @Implementation
    protected byte[] combineSign(byte[] random, byte[] privateKey, byte[] serverSign) {
        try {
            BigInteger n = SM2.n;
            BigInteger d1 = new BigInteger(1, random);
            BigInteger k1 = new BigInteger(1, privateKey);
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(serverSign, 4, 36));
            BigInteger s2 = new BigInteger(1, Arrays.copyOfRange(serverSign, 36, 68));
            BigInteger s3 = new BigInteger(1, Arrays.copyOfRange(serverSign, 68, 100));
            BigInteger s = d1.multiply(k1).multiply(s2).add(d1.multiply(s3)).subtract(r).mod(n);
            if (s.signum() == 0 || s.add(r).mod(n).signum() == 0) {
                return null;
            }
            byte[] out = new byte[64];
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, out, 0, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, out, 32, 32);
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** cipher: C1 (x || y) || C3 || C2; gives d1^-1 C1. */
    @Implementation
    protected byte[] clientDecrypt(byte[] keyShare, byte[] cipher) {
        return multiply(keyShare, cipher);
    }

    /** serverData: d2^-1 C1 from the server; gives d1^-1 d2^-1 C1, as the server part of the one-step decryption. */
    @Implementation
    protected byte[] stepDecrypt(byte[] keyShare, byte[] serverData) {
        return multiply(keyShare, serverData);
    }

    private static byte[] multiply(byte[] keyShare, byte[] pointBytes) {
        try {
            BigInteger d1 = new BigInteger(1, keyShare);
            return raw(point(pointBytes, 0).multiply(d1.modInverse(SM2.n)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** serverPart: d2^-1 d1^-1 C1 = (d + 1) C1; gives the plain text after checking C3. */
    @Implementation
    protected byte[] combineDecrypt(byte[] serverPart, byte[] cipher) {
        try {
            ECPoint shared = point(serverPart, 0).subtract(point(cipher, 0)).normalize();
            return openCipher(raw(shared), cipher);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** x2 || y2 = d C1: C2 xor KDF(x2 || y2), checked against C3 = SM3(x2 || M || y2); null if it does not match. */
    public static byte[] openCipher(byte[] xy, byte[] cipher) {
        byte[] c2 = Arrays.copyOfRange(cipher, 96, cipher.length);
        byte[] m = new byte[c2.length];
        byte[] block = new byte[32];
        for (int i = 0, counter = 1; i < m.length; i += 32, counter++) {
            SM3Digest kdf = new SM3Digest();
            kdf.update(xy, 0, 64);
            kdf.update((byte) (counter >> 24));
            kdf.update((byte) (counter >> 16));
            kdf.update((byte) (counter >> 8));
            kdf.update((byte) counter);
            kdf.doFinal(block, 0);
            for (int j = 0; j < 32 && i + j < m.length; j++) {
                m[i + j] = (byte) (c2[i + j] ^ block[j]);
            }
        }
        SM3Digest check = new SM3Digest();
        check.update(xy, 0, 32);
        check.update(m, 0, m.length);
        check.update(xy, 32, 32);
        byte[] c3 = new byte[32];
        check.doFinal(c3, 0);
        return Arrays.equals(c3, Arrays.copyOfRange(cipher, 64, 96)) ? m : null;
    }

    /** publicInfo: bits (4) || x || y. */
    @Implementation
    protected byte[] encrypt(byte[] publicInfo, byte[] plain) {
        try {
            return Sm2Crypto.encrypt(Arrays.copyOfRange(publicInfo, 4, 68), plain);
        } catch (Exception e) {
            return null;
        }
    }

    /** publicInfo: bits (4) || x || y; digest: e; signature: r || s. */
    @Implementation
    protected boolean verify(byte[] publicInfo, byte[] digest, byte[] signature) {
        try {
            Sm2Result result = new Sm2Result();
            result.r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
            result.s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
            SM2.sm2Verify(digest, point(publicInfo, 4), result.r, result.s, result);
            return result.r.equals(result.R);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
