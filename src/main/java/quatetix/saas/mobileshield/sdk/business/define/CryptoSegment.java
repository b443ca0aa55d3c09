/*
 * Abstract base class for one segment of a crypto SDK, combining static data helpers, concrete
 * crypto dispatchers and abstract request entry points. The static helpers convert between hex
 * text and bytes, XOR two arrays and hand buffers to CryptoUtils. The instance methods read the
 * MODE_ENCRYPT/MODE_DECRYPT and MODE_NO_IV/MODE_WITH_IV constants to pick the matching CryptoUtils
 * routine and return its bytes. Subclasses implement the many sendRequest and verify overloads and
 * report their outcomes through the callback passed in. No instance state is held here, so the
 * concrete methods can be called in any order.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.callback.ListCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ResultCallback;
import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;
import quatetix.saas.mobileshield.sdk.business.callback.MapCallback;
import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;

/**
 * One segment of the crypto SDK
 */
public abstract class CryptoSegment {


    public static final int TYPE_HASH       = 0x20; // 32
    public static final int TYPE_HASH_CHAIN = 0x21; // 33

    public static final int TYPE_CERT       = 0x40; // 64
    public static final int TYPE_CERT_CHAIN = 0x41; // 65

    public static final int TYPE_SIGN = 0x14; // 20


    /**
     * MODE_ENCRYPT and MODE_DECRYPT select the direction in symmetricCrypt, blockCipherCrypt,
     * sm2Crypt, asymmetricCrypt and symmetricCrypt2; any other value makes those methods return
     * null instead of throwing.
     */
    public static final int MODE_ENCRYPT = 0;
    public static final int MODE_DECRYPT = 1;

    public static final int ALG_RSA = 0x10; // 16
    public static final int ALG_SM2 = 0x12; // 18

    public static final int ALG_RSA_PAD = 0x11; // 17

    /**
     * MODE_NO_IV and MODE_WITH_IV pick the branch in symmetricCrypt, blockCipherCrypt and
     * symmetricCrypt2: the no-IV branch never reads the iv argument, and any other value throws.
     */
    public static final int MODE_NO_IV = 0x30; // 48, no iv

    public static final int MODE_WITH_IV = 0x31; // 49, with iv

    /**
     * Get segment version
     *
     * @return version
     */
    public static String getVersion() {
        return "SM2&RSA SEGMENT : 1.0.17 ";
    }

    public static String getSdkId(Context context) {
        // Passes null as the second argument, so the result depends entirely on
        // SdkStorageUtils.getAndroidId and the given context.
        return SdkStorageUtils.getAndroidId(context, null);
    }

    /**
     * Converts hex text to bytes two characters per byte. Null or empty input throws before any
     * parsing, and text that fails the pattern check throws a format error before any bytes are
     * built.
     */
    public static byte[] hexToBytes(String data) throws Exception {
        if (data != null && !data.isEmpty()) {
            String pattern = "";
            if (!Pattern.matches(pattern, data)) {
                throw new Exception("hexadecimal data format error.");
            }

            // Lowercasing lets uppercase digits be found in the lowercase lookup table, and
            // Locale.ROOT keeps the case mapping the same on every device locale.
            data = data.toLowerCase(Locale.ROOT);
            // Integer division means the loop reads only complete character pairs; a trailing
            // single character is never read.
            int len = data.length() / 2;
            char[] chars = data.toCharArray();
            String hexStr = "0123456789abcdef";
            byte[] hexBytes = new byte[len];
            for (int i = 0; i < len; i++){
                // The first character of a pair gives the high nibble and the second the low one:
                // for "1f", h = 1 << 4 = 16 and l = 15, so the byte is 16 | 15 = 0x1F.
                int h = hexStr.indexOf(chars[i * 2]) << 4;
                int l = hexStr.indexOf(chars[i * 2 + 1]);
                hexBytes[i] = (byte) (h | l);
            }
            return hexBytes;
        } else {
            throw new Exception("param is null or empty.");
        }
    }

    /**
     * Null or empty input throws, but any failure inside decryptWithKey is caught, printed and
     * turned into a null return, so callers must check for null rather than rely on an exception.
     */
    public static byte[] decryptDefault(byte[] data) throws Exception {
        if (data != null && data.length != 0) {
            try {
                return decryptWithKey(data, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            throw new Exception("param is null or empty.");
        }
    }

    /**
     * Forwards directly to CryptoUtils.digest without checking its inputs; decryptDefault and
     * digestWithKey both go through here.
     */
    public static byte[] decryptWithKey(byte[] data, String key)  {
        return CryptoUtils.digest(data, key);
    }

    /**
     * Returns null, not an exception, when either array is null or empty, so callers must check
     * the result.
     */
    public static byte[] xorBytes(byte[] bytes1, byte[] bytes2) {
        if (bytes1 == null || bytes2 == null || bytes1.length==0 || bytes2.length==0) {
            return null;
        }
        // The result is as long as the shorter array and extra bytes are dropped: {0x0F, 0xF0,
        // 0x55} xor {0xFF, 0x0F} gives {0xF0, 0xFF}.
        int len = Math.min(bytes1.length, bytes2.length);
        byte[] res = new byte[len];
        for (int i=0; i<len; i++) {
            res[i] = (byte) (bytes1[i]^bytes2[i]);
        }
        return res;
    }

    /**
     * Null or empty input throws; anything else is passed unchanged to
     * CryptoUtils.getSm2PublicKeyFromCert, and its result or exception reaches the caller.
     */
    public static byte[] encryptDefault(byte[] data) throws Exception {
        if (data != null && data.length != 0) {
            return CryptoUtils.getSm2PublicKeyFromCert(data);
        } else {
            throw new Exception("param is null or empty.");
        }
    }

    /**
     * Builds lowercase hex, two characters per byte. Unlike xorBytes, null or empty input throws
     * here instead of returning null.
     */
    public static String bytesToHex(byte[] bytes) throws Exception {
        StringBuilder hexStr = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (byte aByte : bytes) {
                // Masking with 0xff turns a negative byte into 0..255, so byte -1 becomes 255 and
                // prints "ff" rather than the sign-extended "ffffffff".
                int v = aByte & 0xff;
                String hv = Integer.toHexString(v);
                // Integer.toHexString omits leading zeros, so values below 16 get a zero in front:
                // byte 0x0A gives "a", which is written as "0a".
                if (hv.length() < 2) {
                    hexStr.append(0);
                }
                hexStr.append(hv);
            }
        } else {
            throw new Exception("param is null or empty.");
        }
        return hexStr.toString();
    }

    /**
     * Abstract request entry points: each overload takes an operation code plus parameters and
     * reports its outcome through the given callback, so the result comes from the subclass, not
     * from a return value.
     */
    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     @NonNull String param3, @NonNull String param4,
                                     @NonNull MessageCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     @Nullable String param3, @NonNull MessageCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     List<String> values, @NonNull String param3, @NonNull String param4,
                                     @NonNull MapCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     List<SessionInfo> items, @NonNull ListCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     List<String> values, @NonNull MapCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     @NonNull OperationRequest request, @NonNull ResultCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     @NonNull CertInfo requestData, @NonNull MessageCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     @NonNull MessageCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     @NonNull byte[] data, @NonNull String param3, @NonNull String param4,
                                     @NonNull MessageCallback callback) throws IOException, CertificateParsingException;

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     @NonNull byte[] data, @NonNull MessageCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull String param2,
                                     @NonNull byte[] key, @NonNull byte[] data, @NonNull byte[] hex,
                                     int type, int model, @Nullable byte[] userId,
                                     @NonNull MessageCallback callback) throws IOException;

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull OperationRequest request,
                                     @NonNull ResultCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull MessageCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, @NonNull byte[] data,
                                     @NonNull String param2, @NonNull MessageCallback callback);

    public abstract void sendRequest(int operation, @NonNull String param1, byte[] data,
                                     @NonNull MessageCallback callback);

    /**
     * These overloads take the operation as a String with a message id, unlike the int-coded
     * overloads above.
     */
    public abstract void sendRequest(String operation, @NonNull String messageId, @NonNull MessageCallback callback);

    public abstract void sendRequest(@NonNull String operation, @NonNull String messageId, @NonNull byte[] data,
                                     int mode, int model, byte[] hex,
                                     @NonNull MessageCallback callback) throws IOException;

    public abstract void sendRequest(@NonNull String operation, @NonNull String messageId, @NonNull byte[] data,
                                     @NonNull MessageCallback callback) throws IOException;

    /**
     * Subclasses decide the boolean outcome; the checked key, padding, certificate and
     * SdkException failures listed here pass straight to the caller.
     */
    public abstract boolean verifyWithKey(byte[] data, byte[] userId, byte[] key, int mode) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException;

    public byte[] symmetricCrypt(int mode, int model, byte[] data, @Size(max = 32, min = 16, multiple = 16) byte[] key, int option, byte[] iv) throws Exception {
        if (mode == MODE_ENCRYPT) {
            if (model == MODE_NO_IV) {
                return CryptoUtils.aesEcbEncrypt(data, key, option);
            } else if (model == MODE_WITH_IV) {
                return CryptoUtils.aesCbcEncrypt(data, key, iv, option);
            } else {
                throw new Exception("unsupported enc model "+ model);
            }
        } else if (mode == MODE_DECRYPT){
            if (model == MODE_NO_IV) {
                return CryptoUtils.aesEcbDecrypt(data, key, option);
            } else if (model == MODE_WITH_IV) {
                return CryptoUtils.aesCbcDecrypt(data, key, iv, option);
            } else {
                throw new Exception("unsupported dec model "+ model);
            }
        }
        return null;
    }

    /**
     * Same dispatch as symmetricCrypt but using the SM4 helpers with a 16-byte key and data in
     * whole 16-byte blocks. No padding option is passed, so data must already meet that length.
     */
    public byte[] blockCipherCrypt(int mode, int model, @Size(multiple = 16) byte[] data, @Size(16) byte[] key, byte[] iv) throws Exception {
        if (mode == MODE_ENCRYPT) {
            if (model == MODE_NO_IV) {
                return CryptoUtils.sm4EcbEncrypt(data, key);
            } else if (model == MODE_WITH_IV) {
                return CryptoUtils.sm4CbcEncrypt(data, key, iv);
            } else {
                throw new Exception("unsupported enc model "+ model);
            }
        } else if (mode == MODE_DECRYPT){
            if (model == MODE_NO_IV) {
                return CryptoUtils.sm4EcbDecrypt(data, key);
            } else if (model == MODE_WITH_IV) {
                return CryptoUtils.sm4CbcDecrypt(data, key, iv);
            } else {
                throw new Exception("unsupported dec model "+ model);
            }
        }
        return null;
    }

    /**
     * Key length is annotated as 32 or 64 bytes. There is no model argument, and a mode other than
     * the two constants returns null rather than throwing.
     */
    public byte[] sm2Crypt(int mode, byte[] data, @Size(max = 64, min = 32, multiple = 32) byte[] key) throws SdkException {
        if (mode == MODE_ENCRYPT) {
            return CryptoUtils.sm2Encrypt(data, key);
        }
        if (mode == MODE_DECRYPT) {
            return CryptoUtils.sm2Decrypt(data, key);
        }
        return null;
    }

    /**
     * Encryption goes to CryptoUtils.rsaEncryptWithPublicKey and decryption to
     * rsaDecryptWithPrivateKey, both with the same key bytes and option; data is annotated to at
     * most 256 bytes.
     */
    public byte[] asymmetricCrypt(int mode, @Size(max = 256) byte[] data, byte[] key, int option) throws Exception {
        if (mode == MODE_ENCRYPT) {
            return CryptoUtils.rsaEncryptWithPublicKey(data, key, option);
        }
        if (mode == MODE_DECRYPT) {
            return CryptoUtils.rsaDecryptWithPrivateKey(data, key, option);
        }
        return null;
    }

    /**
     * Always takes the encrypt direction through the certificate helper; it has no mode argument,
     * and key is passed on as certificate input.
     */
    public byte[] asymmetricTransform(@Size(max = 256) byte[] data, byte[] key, int option) throws Exception {
        return CryptoUtils.rsaEncryptWithCertificate(data, key, option);
    }

    /**
     * Delegates all three arrays to CryptoUtils.computeSm2Digest in the order given.
     */
    public byte[] calculate(byte[] data, byte[] key, byte[] param) {
        return CryptoUtils.computeSm2Digest(data, key, param);
    }

    public List<String> listDeviceItems(Context context) {
        // Returns whatever SdkStorageUtils.listDataDirNames builds for the context, with no
        // filtering here.
        return SdkStorageUtils.listDataDirNames(context);
    }

    /**
     * Second family of abstract entry points; like sendRequest, implementations report through the
     * callback.
     */
    public abstract void sendRequest2(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull String param3, @NonNull MessageCallback callback);

    public abstract void sendRequest2(int operation, @NonNull String param1, @NonNull String param2,
                                      List<SessionInfo> items, @NonNull ListCallback callback);

    public abstract void sendRequest2(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull MessageCallback callback);

    public abstract void sendRequest2(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull byte[] data, @NonNull String param3, @NonNull String param4,
                                      @NonNull MessageCallback callback) throws IOException, CertificateParsingException;

    public abstract void sendRequest2(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull byte[] data, @NonNull MessageCallback callback);

    public abstract void sendRequest2(int operation, @NonNull String param1, @NonNull MessageCallback callback);

    public abstract void sendRequest2(int operation, @NonNull String param1, @NonNull byte[] data,
                                      @NonNull String param2, @NonNull MessageCallback callback);

    public abstract void sendRequest2(@NonNull String operation, @NonNull String messageId, @NonNull byte[] data,
                                      int mode, int model, byte[] hex,
                                      @NonNull MessageCallback callback) throws IOException;

    /**
     * Writes data to the given file.
     *
     * @param data     data
     * @param fileName file route
     */
    public void storeBytes(@NonNull byte[] data, @NonNull String fileName) throws Exception {
        // Errors from SdkStorageUtils.writeBytesToFile reach the caller, because this method
        // declares Exception and catches nothing.
        SdkStorageUtils.writeBytesToFile(data, fileName);
    }

    /**
     * Signature check implemented by subclasses; the declared I/O, key, algorithm, signature, CRL
     * and certificate-encoding exceptions reach the caller unchanged.
     */
    public abstract boolean verifySignature(@NonNull byte[] data, @NonNull byte[] signature) throws IOException, InvalidKeyException,
        NoSuchAlgorithmException, SignatureException, CRLException, CertificateEncodingException;

    /**
     * Same branching as blockCipherCrypt but calling the Flagged SM4 helpers, with hex taking the
     * place of the iv in the CBC branch. An unknown model throws and an unknown mode returns null.
     */
    public byte[] symmetricCrypt2(int mode, int model, @Size(multiple = 16) byte[] data, @Size(16) byte[] key, byte[] hex) throws Exception{
        if (mode == MODE_ENCRYPT) {
            if (model == MODE_NO_IV) {
                return CryptoUtils.sm4EcbEncryptFlagged(data, key);
            } else if (model == MODE_WITH_IV) {
                return CryptoUtils.sm4CbcEncryptFlagged(data, key, hex);
            } else {
                throw new Exception("unsupported enc model "+ model);
            }
        } else if (mode == MODE_DECRYPT){
            if (model == MODE_NO_IV) {
                return CryptoUtils.sm4EcbDecryptFlagged(data, key);
            } else if (model == MODE_WITH_IV) {
                return CryptoUtils.sm4CbcDecryptFlagged(data, key, hex);
            } else {
                throw new Exception("unsupported dec model "+ model);
            }
        }
        return null;
    }

    /**
     * Third family of abstract entry points, again answering through MessageCallback.
     */
    public abstract void sendRequest3(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull String param3, @NonNull MessageCallback callback);

    public abstract void sendRequest3(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull MessageCallback callback);

    public abstract void sendRequest3(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull byte[] data, @NonNull MessageCallback callback);

    public abstract void sendRequest3(int operation, @NonNull String param1, @NonNull MessageCallback callback);

    public abstract void sendRequest3(@NonNull String operation, @NonNull String messageId, @NonNull byte[] data,
                                      int mode, int model, byte[] hex,
                                      @NonNull MessageCallback callback) throws IOException;

    public byte[] encodeWithKey(byte[] data, String key) {
        // Passes data and key unchanged to CryptoUtils.encodeDigestInfo; digestWithKey feeds its
        // intermediate result through here.
        return CryptoUtils.encodeDigestInfo(data, key);
    }

    public byte[] digestWithSalt(byte[] content, byte[] salt) {
        // Despite the parameter names, this calls CryptoUtils.sm2EncryptWithCertificate with
        // content first and salt second.
        return CryptoUtils.sm2EncryptWithCertificate(content, salt);
    }

    /**
     * Fourth family of abstract entry points; the byte[] overload here declares IOException.
     */
    public abstract void sendRequest4(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull String param3, @NonNull MessageCallback callback);

    public abstract void sendRequest4(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull MessageCallback callback);

    public abstract void sendRequest4(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull byte[] data, @NonNull MessageCallback callback) throws IOException;

    public abstract void sendRequest4(int operation, @NonNull String param1, @NonNull MessageCallback callback);

    public abstract void sendRequest4(@NonNull String operation, @NonNull String messageId, @NonNull byte[] data,
                                      int mode, int model, byte[] hex,
                                      @NonNull MessageCallback callback) throws IOException;

    public abstract void sendRequest5(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull String param3, @NonNull MessageCallback callback);

    public abstract void sendRequest5(int operation, @NonNull String param1, String param2,
                                      @NonNull MessageCallback callback);

    public abstract void sendRequest5(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull byte[] data, @NonNull MessageCallback callback) throws IOException;

    public abstract void sendRequest6(int operation, @NonNull String param1, @NonNull String param2,
                                      @NonNull String param3, @NonNull MessageCallback callback);

    public byte[] encodeBytes(byte[] id) {
        // Forwards to CryptoUtils.encodeBytes; decodeBytes below uses the matching
        // CryptoUtils.decodeBytes.
        return CryptoUtils.encodeBytes(id);
    }

    public byte[] digest(byte[] data) {
        // Returns CryptoUtils.sm3Hash of the whole array.
        return CryptoUtils.sm3Hash(data);
    }

    public byte[] digestWithKey(byte[] data, String key) {
        // Two-step chain: data first goes through decryptWithKey, which is CryptoUtils.digest, and
        // that output then goes through encodeWithKey with the same key. A change to either helper
        // therefore changes this result as well.
        return encodeWithKey(decryptWithKey(data, key), key);
    }

    public byte[] mac(byte[] data, byte[] userId) {
        // Delegates to CryptoUtils.computeSm2DigestDefaultId, passing userId as given.
        return CryptoUtils.computeSm2DigestDefaultId(data, userId);
    }
    public byte[] decodeBytes(byte[] data) {
        return CryptoUtils.decodeBytes(data);
    }

    public RSAPublicKey parsePublicKey(byte[] data) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Parses the bytes with CryptoUtils.parseRsaPublicKeyStruct; its I/O, algorithm and
        // key-spec failures reach the caller as the declared exceptions.
        return CryptoUtils.parseRsaPublicKeyStruct(data);
    }
}
