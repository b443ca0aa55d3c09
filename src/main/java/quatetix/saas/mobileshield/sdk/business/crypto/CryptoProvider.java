/*
 * Defines the common crypto front end for the RSA and SM2 families. Its abstract methods each take
 * an integer mode and a data id, and RsaCryptoProvider and Sm2CryptoProvider implement them. Its
 * concrete methods hand local work straight to CryptoUtils methods named for SM4, AES, RSA, SM2
 * and SM3, or to SdkStorageUtils. The cipher helpers share one dispatch: mode picks ENCRYPT_MODE
 * or DECRYPT_MODE, and model picks MODE_SIMPLE or MODE_WITH_IV. An unknown model throws, and an
 * unknown mode returns null. The class holds only constants, so its concrete methods need no call
 * order.
 */
package quatetix.saas.mobileshield.sdk.business.crypto;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;

public abstract class CryptoProvider {
    public static final int SIGNATURE_LEN              = 20;
    public static final int MAX_SEGMENT_LEN            = 64;
    /**
     * Derived as 64 + 1 = 65, so it moves with MAX_SEGMENT_LEN.
     */
    public static final int MAX_SEGMENT_LEN_ODD        = MAX_SEGMENT_LEN + 1;

    public static final int ENCRYPT_MODE               = 0; /**< 加密模式 */
    public static final int DECRYPT_MODE               = 1; /**< 解密模式 */

    public static final int KEY_MODE_RAW               = 32;
    public static final int KEY_MODE_RAW_ALT           = 33;

    public static final int IV_LENGTH                  = 16;
    /**
     * Derived as 16 + 1 = 17, and BLOCK_LENGTH below as 16 + 2 = 18, so changing IV_LENGTH shifts
     * both.
     */
    public static final int IV_LENGTH_ALT              = IV_LENGTH + 1;

    public static final int BLOCK_LENGTH               = IV_LENGTH + 2;

    /**
     * These are the only model values that processBlocks and processSegmented accept; any other
     * model throws once mode is 0 or 1.
     */
    public static final int MODE_SIMPLE                = 48;
    public static final int MODE_WITH_IV               = 49;


    /**
     * The version text is a fixed literal, readable without an instance.
     */
    public static String getVersion() { return "SM2&RSA SEGMENT : 1.0.17 ";}
    /**
     * Both subclasses name the second parameter oldPwd and pass it first to their request call;
     * the RSA one also forwards mode.
     */
    public abstract String  fetchConfig        (int mode, @NonNull String dataId)                                                                 throws BusinessException;

    /**
     * Returns the Android ID as SdkStorageUtils looks it up with null as the second argument; it
     * is separate from the package-name-based deviceToken the subclasses store.
     */
    public static String getToken(Context context)
    {
        return SdkStorageUtils.getAndroidId(context, null);
    }

    /**
     * RsaCryptoProvider forwards mode on every abstract method, while Sm2CryptoProvider forwards
     * it on none.
     */
    public abstract String  signRequest        (int mode, @NonNull String dataId, @NonNull String data, @Nullable String attribute)               throws BusinessException;
    public abstract String  signRequestExtended(int mode, @NonNull String dataId, @NonNull String oldPwd, @NonNull String newData, @NonNull String extension) throws BusinessException;

    public abstract String  encryptRequest     (int mode, @NonNull String dataId, @NonNull String pin, @NonNull byte[] data)                       throws BusinessException;
    public abstract boolean verifyRequest      (int mode, @NonNull String dataId, @NonNull String attribute)                                      throws BusinessException;

    /**
     * The check value arrives as text, and both subclasses Base64-decode it with
     * SdkStorageUtils.base64Decode before passing it on.
     */
    public abstract boolean verifyBytes        (int mode, @NonNull String dataId, @NonNull byte[] base64Data, @NonNull String newCheckValue)      throws BusinessException;

    /**
     * Unlike the others, this takes no mode or data id and lets the JCA exceptions escape rather
     * than BusinessException; the SM2 version declares only SdkException and ignores version.
     */
    public abstract boolean verifySignature    (byte[] rawData, byte[] signedDigest, byte[] appId, int version)                                   throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, SdkException;


    // mode selects encrypt/decrypt, model selects the variant without or with IV
    public byte[]  processBlocks      (int mode, int model, @Size(multiple = 16) byte[] data, @Size(16) byte[] key, byte[] iv)                    throws Exception {
        // The @Size hints ask for data in multiples of 16 bytes and a 16-byte key, but they are
        // lint hints and are not checked at run time. Example: mode 0 with model 49 uses iv, model
        // 48 ignores iv, and model 50 throws "unsupported enc model 50".
        if (mode == ENCRYPT_MODE) {
            if (model != MODE_SIMPLE) {
                if (model != MODE_WITH_IV) {
                    throw new Exception("unsupported enc model " + model);
                }
                return CryptoUtils.sm4CbcEncrypt(data, key, iv);
            }
            return CryptoUtils.sm4EcbEncrypt(data, key);
        }
        // Mirrors the encrypt branch with the matching decrypt calls and its own error text.
        if (mode == DECRYPT_MODE) {
            if (model != MODE_SIMPLE) {
                if (model != MODE_WITH_IV) {
                    throw new Exception("unsupported dec model " + model);
                }
                return CryptoUtils.sm4CbcDecrypt(data, key, iv);
            }
            return CryptoUtils.sm4EcbDecrypt(data, key);
        }
        // The mode check comes before any model check, so mode 2 with model 99 returns null rather
        // than throwing, and callers must handle null.
        return null;
    }

    /**
     * Same dispatch as processBlocks, but it reaches the AES helpers and also forwards pos. The
     * key hint allows 16 to 32 bytes in steps of 16, so 16 or 32.
     */
    public byte[]  processSegmented   (int mode, int model, byte[] data, @Size(max = 32, min = 16, multiple = 16) byte[] key, int pos, byte[] iv) throws Exception {
        if (mode == ENCRYPT_MODE) {
            if (model != MODE_SIMPLE) {
                if (model != MODE_WITH_IV) {
                    throw new Exception("unsupported enc model " + model);
                }
                return CryptoUtils.aesCbcEncrypt(data, key, iv, pos);
            }
            return CryptoUtils.aesEcbEncrypt(data, key, pos);
        }
        if (mode == DECRYPT_MODE) {
            if (model != MODE_SIMPLE) {
                if (model != MODE_WITH_IV) {
                    throw new Exception("unsupported dec model " + model);
                }
                return CryptoUtils.aesCbcDecrypt(data, key, iv, pos);
            }
            return CryptoUtils.aesEcbDecrypt(data, key, pos);
        }
        // As in processBlocks, an unknown mode yields null.
        return null;
    }

    public abstract byte[]  transformData      (int mode, @NonNull String dataId, byte[] data)                                                                    throws BusinessException;

    /**
     * There is no model here: mode 0 goes to the public-key call, mode 1 to the private-key call,
     * and any other mode returns null. pos passes through unchanged, and the hint caps data at 256
     * bytes.
     */
    public byte[]  encryptWithKey     (int mode, @Size(max= 256) byte[] data, byte[] data1, int pos)                                            throws Exception {
        if (mode == ENCRYPT_MODE) {
            return CryptoUtils.rsaEncryptWithPublicKey(data, data1, pos);
        }
        if (mode == DECRYPT_MODE) {
            return CryptoUtils.rsaDecryptWithPrivateKey(data, data1, pos);
        }
        return null;
    }

    /**
     * The hint works out to min 64/2 = 32, max 64 and multiple 32, so data1 should be 32 or 64
     * bytes. A mode other than 0 or 1 returns null.
     */
    public byte[]  sm2Process         (int mode, byte[] data, @Size(max = MAX_SEGMENT_LEN, min = MAX_SEGMENT_LEN / 2, multiple = MAX_SEGMENT_LEN / 2) byte[] data1) throws SdkException {
        if (mode == ENCRYPT_MODE) {
            return CryptoUtils.sm2Encrypt(data, data1);
        }
        if (mode == DECRYPT_MODE) {
            return CryptoUtils.sm2Decrypt(data, data1);
        }
        return null;
    }

    /**
     * Encrypt-only partner of encryptWithKey that reaches the certificate-based RSA call; there is
     * no decrypt path.
     */
    public byte[]  encryptKeyed       (@Size(max= 256) byte[] data, byte[] data1, int pos)                                                     throws Exception {
        return CryptoUtils.rsaEncryptWithCertificate(data, data1, pos);
    }


    /**
     * These are one-line pass-throughs whose names often differ from their targets: combineBytes
     * reaches sm2EncryptWithCertificate and encryptWithIv reaches computeSm2Digest, so check the
     * target before relying on a name.
     */
    public byte[]  digest             (byte[] data)                                                                                             { return CryptoUtils.sm3Hash(data); }
    public byte[]  encodeWithCharset  (byte[] data1, String encode)                                                                             { return CryptoUtils.encodeDigestInfo(data1, encode); }
    public byte[]  combineBytes       (byte[] data1, byte[] data2)                                                                              { return CryptoUtils.sm2EncryptWithCertificate(data1, data2); }
    public byte[]  encryptWithIv      (byte[] data1, byte[] data2, byte[] data3)                                                                { return CryptoUtils.computeSm2Digest(data1, data2, data3); }

    public abstract String  loadRecord         (int mode, @NonNull String dataId)                                                                 throws BusinessException;

    /**
     * Returns whatever SdkStorageUtils.listDataDirNames gives for the context; nothing is read or
     * checked here.
     */
    public List<String> listAppSignatures(Context context) { return SdkStorageUtils.listDataDirNames(context);}

    /**
     * In both subclasses this and fetchConfig are the only calls that attach the extraParams map.
     */
    public abstract boolean checkSignature     (int mode, @NonNull String dataId, @NonNull String rawData, @NonNull String encodedSignature)      throws BusinessException;
    public abstract boolean checkBytes         (int mode, @NonNull String dataId, @NonNull byte[] rawData, @NonNull String checkValue)           throws BusinessException;

    public abstract byte[]  deriveBytes        (int mode, @NonNull String dataId, @NonNull String oldPwd, @NonNull byte[] data)                   throws BusinessException;


    /**
     * decodeBase and encodeData pair CryptoUtils.decodeBytes with encodeBytes, and decodeKeyed
     * reaches computeSm2DigestDefaultId.
     */
    public byte[]  decodeBase         (byte[] b64)                                                                                             { return CryptoUtils.decodeBytes(b64); }
    public byte[]  decodeWithCharset  (byte[] data, String encode)                                                                             { return CryptoUtils.digest(data, encode); }
    public byte[]  decodeKeyed        (byte[] data, byte[] keyMat)                                                                              { return CryptoUtils.computeSm2DigestDefaultId(data, keyMat); }
    public byte[]  encodeData        (byte[] data)                                                                                             { return CryptoUtils.encodeBytes(data); }
    /**
     * Runs decodeWithCharset first and then feeds its result to encodeWithCharset under the same
     * charset name, so a failure in either call surfaces here.
     */
    public byte[]  roundTripEncode    (byte[] data, String encode)                                                                             { return encodeWithCharset(decodeWithCharset(data, encode), encode);}
    /**
     * Its parse exceptions reach the caller unchanged rather than being wrapped.
     */
    public RSAPublicKey parsePublicKey(byte[] b64) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException          { return CryptoUtils.parseRsaPublicKeyStruct(b64); }
}
