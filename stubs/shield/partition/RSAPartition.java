package shield.partition;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodRSA;

/**
 * Stands in for the native library libRSAPartition (not in the tree): the device side of the split RSA
 * key, as a Robolectric shadow of RequestMethodRSA's native methods. A key is the 516-byte RSAref
 * layout, bits (4, little endian) || modulus (256) || exponent (256), right-aligned; the device share
 * holds d1 as exponent, the server d2, with d1 + d2 = d mod phi(n). The stored public key has e there.
 */
@Implements(RequestMethodRSA.class)
public class RSAPartition {

    static BigInteger modulus(byte[] key) {
        return new BigInteger(1, Arrays.copyOfRange(key, 4, 260));
    }

    static BigInteger exponent(byte[] key) {
        return new BigInteger(1, Arrays.copyOfRange(key, 260, 516));
    }

    static int length(byte[] key) {
        return (modulus(key).bitLength() + 7) / 8;
    }

    /** m^k mod n with the key's exponent: the device part of a signature or decryption, or a public-key operation. */
    @Implementation
    protected byte[] signPartitionRSA(int authID, byte[] keyA, byte[] plainText) {
        try {
            BigInteger n = modulus(keyA);
            return BigIntegers.asUnsignedByteArray(length(keyA), new BigInteger(1, plainText).modPow(exponent(keyA), n));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** keyB: the server part m^d2; gives m^d1 * m^d2 mod n. */
    @Implementation
    protected byte[] combinePartitionRSASignature(byte[] keyA, byte[] keyB, byte[] signPartMsg) {
        try {
            BigInteger n = modulus(keyA);
            BigInteger joined = new BigInteger(1, keyB).multiply(new BigInteger(1, signPartMsg)).mod(n);
            return BigIntegers.asUnsignedByteArray(length(keyA), joined);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 0 when signMsg^e mod n equals the padded plain text. */
    @Implementation
    protected int verifyPartitionRSASignature(int authID, byte[] keyA, byte[] plainText, byte[] signMsg) {
        try {
            BigInteger m = new BigInteger(1, signMsg).modPow(exponent(keyA), modulus(keyA));
            return m.equals(new BigInteger(1, plainText)) ? 0 : 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }
}
