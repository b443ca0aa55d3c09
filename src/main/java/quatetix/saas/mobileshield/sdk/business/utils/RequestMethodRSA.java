/*
 * Runs RSA signing, decryption, key registration and certificate requests for a private key split
 * between the device and the server. The device keeps its key part encrypted in local storage, the
 * server applies its part, and native code combines the two partial results. Most operations pad
 * the input, send it to the server with an SM3 hash of pin and alias and a device id from
 * getAndroidId, then decrypt the local part with a second hash from getPinHash. They run
 * signPartitionRSA on the same bytes, decode the server's partial value from the response and call
 * combinePartitionRSASignature. Synchronous methods throw on failure. Asynchronous ones report
 * through one of four handler fields, attached after the request is sent and shared by every call
 * on one instance.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.X509CertificateObject;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;
import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;
import quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.response.ResponseBody;
import quatetix.saas.mobileshield.sdk.business.entity.model.response.ResponseEnvelope;
import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MapCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ResultCallback;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.listener.KeyInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.service.cert.CertServiceImpl;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import vendor.gm.crypto.pkcs7.SmSignedData;
import quatetix.saas.mobileshield.sdk.network.ApiClient;

/**
 * RSA operations with a partitioned private key: one part is kept on the device, the other part is used by the server,
 * and the two partial results are combined natively.
 */
public class RequestMethodRSA {
    /**
     * Handler for MessageCallback results. postStringResult sends to it, and attachStringCallback
     * replaces it on each asynchronous call that reports strings, so a later call on the same
     * instance redirects the results of an earlier call whose response has not arrived yet.
     */
    private CallbackHandler_InfoMsg callbackHandler = null;
    /**
     * Handler for the two list-signing methods. postMapResult and postMapError send to it, and it
     * stays null until signPkcs7ListAsync or signPkcs1ListAsync has run once.
     */
    private CallbackHandler_HashMap mapCallback = null;
    /**
     * Handler for per-index CodeCallback results. It is set by signAndSendRsa and signPkcs7AndSend
     * through attachCodeCallback, and read by postCodeResult when a response arrives.
     */
    private CallbackHandler_CodeMsg messageCallback = null;
    /**
     * Handler for CredentialInfo results of generateKeyOperationAsync and
     * updateRsaCertOperationAsync, fed by postCredentialResult.
     */
    private CallbackHandler_CredentialInfo resultCallback = null;
    /**
     * Extra headers set by withHeaders and handed to the key-info lookups in CertServiceImpl and
     * PostModelimpl. It stays null until withHeaders is called, and that null is passed on as it
     * is.
     */
    private Map<String, String> headers = null;
    /**
     * Used for storage, resource lookup and the network helpers. Each handler keeps only a weak
     * reference to it.
     */
    Context context;

    /**
     * Success code put in Message.what. The handlers match the literal 110 rather than this
     * constant, so changing the value here alone would make every success message fall into their
     * default branch and be ignored.
     */
    private static final int RESULT_OBJECT = 110;
    /**
     * Failure code put in Message.what. Every handler matches the literal 111, so it has to be
     * kept in step with them, the same as RESULT_OBJECT.
     */
    private static final int RPT_OBJECT = 111;

    static {
        // Loads the native library when the class is initialized. The three native methods below
        // are bound to it, and if the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError before any instance exists.
        System.loadLibrary("RSAPartition");
    }

    /**
     * Keeps the context as given. The handlers refer to it only weakly, but this instance holds a
     * strong reference for as long as it lives.
     */
    public RequestMethodRSA(@NonNull Context mContext) {
        this.context = mContext;
    }

    /**
     * SM3 digest of the UTF-8 bytes, encoded by SdkStorageUtils.base64Encode. SM3 always produces
     * 32 bytes, so the buffer is exactly sized and the encoded text has the same length for every
     * input, including an empty string.
     */
    private String hashString(String input) {
        byte[] bpassword = input.getBytes(Charset.forName("utf-8"));
        byte[] bpasswordDigest = new byte[32];
        SM3Digest digest = new SM3Digest();
        digest.update(bpassword, 0, bpassword.length);
        digest.doFinal(bpasswordDigest, 0);
        return SdkStorageUtils.base64Encode(bpasswordDigest);
    }

    /**
     * Hash of the pin followed directly by the alias, with no separator in between. This is the
     * credential sent to the server. Unlike getPinHash, the pin is always part of the input here,
     * whatever the pin_process setting.
     */
    String hashConcat(String pin, String alias) {
        String str = pin + alias;
        return hashString(str);
    }

    /**
     * Decrypts the locally stored key part with the pin hash and strips the device id suffix.
     * Returns an empty string if the key part is missing or does not belong to this device.
     */
    String loadKeyPart(String alias, String pinHash, int keyLength) {
        // Storage entry for this alias and key length. The encrypted blob sits under DenrandomRSA
        // plus the length, so a 2048-bit key is read from DenrandomRSA2048.
        HashMap signCertAndPriKey = SdkStorageUtils.getDenRandomEntries(context, alias, "RSA", keyLength);
        // Device id that was appended to the key part when it was stored by
        // createCertificateAndCheckKey or checkCertificate. It is compared with the tail of the
        // decrypted text below.
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);
        if (signCertAndPriKey != null) {
            // The password is the first 16 characters of the pin hash, the same slice used when
            // storing. The pinHash argument must therefore come from getPinHash with the same pin
            // and pin_process setting that were in effect when the blob was written.
            String KeyPart = SdkStorageUtils.decryptWithKey((String) signCertAndPriKey.get("DenrandomRSA" + keyLength), pinHash.substring(0, 16));
            if (SdkStorageUtils.isNullOrEmpty(KeyPart)) {
                return "";
            }
            // Stored text is key part followed by device id. For example, with a 16-character
            // device id and 200 decrypted characters, characters 184 to 199 are compared with the
            // id, and on a match the first 184 characters are returned as the Base64 key part.
            String DeviceIDKeyPart = KeyPart.substring(KeyPart.length() - IMEI.length(), KeyPart.length());
            if (IMEI.equals(DeviceIDKeyPart)) {
                return KeyPart.substring(0, KeyPart.length() - IMEI.length());
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Posts a per-index result to the CodeCallback handler. arg1 carries the list index so the
     * receiver can tell which message the result belongs to. Without an attached handler the
     * result is dropped silently.
     */
    private void postCodeResult(int code, int index, String message) {
        if (messageCallback != null) {
            Message msg = new Message();
            msg.what = code;
            msg.obj = message;
            msg.arg1 = index;
            messageCallback.sendMessage(msg);
        }
    }

    /**
     * Signs one list entry with PKCS#1 padding, using the server and the local key part. Failures
     * found before the request call code_Callback.onFailure directly, on the calling thread.
     * Results after the request go through postCodeResult and the handler attached at the end.
     */
    void signAndSendRsa(int index, int algLength, String applicationId, String userId, String deviceId, String alias, String pin, byte[] data, CodeCallback code_Callback) {
        // Pads to the key size. signPkcs1ListAsync checks the length of entry 0 beforehand: at
        // most algLength / 8 - 11 bytes, which is 117 for 1024 bits and 245 for 2048.
        byte[] pkcs1Padding0Result = SdkStorageUtils.padForRsa(data, algLength);
        if (pkcs1Padding0Result == null || pkcs1Padding0Result.length == 0) {
            code_Callback.onFailure(index, "");
            return;
        }
        // Both hashes are computed before the request. The server receives the pin-plus-alias
        // hash, and the response callback captures the local decryption hash.
        String fullAppIdWithPin = hashConcat(pin, alias);
        String pinHash2 = getPinHash(pin, alias);
        if (SdkStorageUtils.isNullOrEmpty(fullAppIdWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash2)) {
            code_Callback.onFailure(index, "");
            return;
        }
        CertRequestSender certRequestSender = new CertRequestSender(context);
        // The padded block goes to the server as Base64, together with the pin credential and the
        // device id. The server's partial value comes back in the response's detail field.
        certRequestSender.sendRsaSign(applicationId, userId, deviceId, algLength, alias, SdkStorageUtils.base64Encode(pkcs1Padding0Result), fullAppIdWithPin, SdkStorageUtils.getAndroidId(context, alias),
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    // Runs once the server has answered. The local key part is decrypted only now,
                    // and an empty result from loadKeyPart (missing entry, wrong hash or another
                    // device's id) ends in a failure for this index with an empty message.
                    String keyTemp = loadKeyPart(alias, pinHash2, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (keyTemp.isEmpty() || keyA == null || keyA.length == 0) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    // Local partial operation over the same padded bytes that were sent to the
                    // server. Every call in this class passes 3 as the first argument.
                    byte[] signPartMessage = signPartitionRSA(3, keyA, pkcs1Padding0Result);
                    if (signPartMessage == null || signPartMessage.length == 0) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    // The response is inspected only after the local work has succeeded. A null
                    // response or an empty detail gives a failure without a message.
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    String detail = (response == null) ? null : response.Data.responseInfo.detail;
                    if (detail == null || detail.isEmpty()) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    byte[] keyB = null;
                    try {
                        // Any exception from decoding the server text is swallowed. It leaves keyB
                        // null, which is reported below as a failure.
                        keyB = SdkStorageUtils.base64Decode(response.Data.responseInfo.detail);
                    } catch (Exception e) {
                    }
                    if (keyB == null) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    // Combines the local key part, the server's decoded partial value and the
                    // local partial value. The result is the finished PKCS#1 signature, posted as
                    // Base64 with the success code.
                    byte[] combinedSignatureBytes = combinePartitionRSASignature(keyA, keyB, signPartMessage);
                    if (combinedSignatureBytes == null || combinedSignatureBytes.length == 0) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    postCodeResult(RESULT_OBJECT, index, SdkStorageUtils.base64Encode(combinedSignatureBytes));
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    // A server-reported error passes its message through unchanged, under the same
                    // index.
                    postCodeResult(RPT_OBJECT, index, error.message);
                }
            });
        // The handler is installed only after the request has been started. postCodeResult reads
        // the field when the response arrives, so whichever CodeCallback handler is in place at
        // that moment receives the result.
        attachCodeCallback(code_Callback);
    }

    /**
     * Same flow as signAndSendRsa, except that the data is first wrapped as PKCS#7 signed data for
     * the given certificate. The bytes returned by SmSignedData.sign are what gets padded and
     * signed jointly, and unwrap turns the combined signature into the output.
     */
    final void signPkcs7AndSend(int index, String applicationId, String userId, String deviceId, int algLength, String alias, String pin, byte[] data, String cert, String hashAlg, CodeCallback code_Callback) {
        X509CertificateObject[] chain = new X509CertificateObject[1];
        byte[] result = null;
        ASN1InputStream ais = null;
        try {
            // The certificate arrives as Base64 DER. If decoding or opening the stream throws, ais
            // stays null and the call ends with onFailure for this index.
            ais = new ASN1InputStream(SdkStorageUtils.base64Decode(cert));
        } catch (Exception e) {
        }
        if (ais == null) {
            code_Callback.onFailure(index, "");
            return;
        }
        ASN1Sequence sequence;
        try {
            // A read failure is printed and turned into null. It is not reported at this point;
            // only a failed or empty sign() result further down stops the call.
            sequence = (ASN1Sequence) ais.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            sequence = null;
        }
        X509CertificateObject cert1;
        try {
            // Conversion failures are likewise printed and turned into a null certificate.
            cert1 = new X509CertificateObject(org.bouncycastle.asn1.x509.Certificate.getInstance(sequence));
        } catch (Exception e) {
            e.printStackTrace();
            cert1 = null;
        }
        // The chain holds a single entry, the signer certificate, and no intermediates.
        chain[0] = cert1;

        SmSignedData signedData = null;
        try {
            // null is passed as the first argument, with the current time. An exception in
            // construction, update or sign leaves result null, which is reported below.
            signedData = new SmSignedData(null, chain, hashAlg, new Date());
            signedData.update(data);
            result = signedData.sign();
        } catch (Exception e) {
        }
        if (signedData == null || result == null || result.length == 0) {
            code_Callback.onFailure(index, "");
            return;
        }
        // Pads the output of sign() to the key size. A null or empty padding result ends the call
        // with onFailure for this index.
        byte[] pkcs1Padding0Result = SdkStorageUtils.padForRsa(result, algLength);
        if (pkcs1Padding0Result == null || pkcs1Padding0Result.length == 0) {
            code_Callback.onFailure(index, "");
            return;
        }
        String fullAppIdWithPin = hashConcat(pin, alias);
        String pinHash2 = getPinHash(pin, alias);
        if (SdkStorageUtils.isNullOrEmpty(fullAppIdWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash2)) {
            code_Callback.onFailure(index, "");
            return;
        }
        // Effectively final copy for the anonymous callback, which the compiler requires because
        // signedData is assigned twice above.
        SmSignedData finalSignedData = signedData;
        CertRequestSender certRequestSender = new CertRequestSender(context);
        certRequestSender.sendRsaSign(applicationId, userId, deviceId, algLength, alias, SdkStorageUtils.base64Encode(pkcs1Padding0Result), fullAppIdWithPin, SdkStorageUtils.getAndroidId(context, alias),
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    String keyTemp = loadKeyPart(alias, pinHash2, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (keyTemp.isEmpty() || keyA == null || keyA.length == 0) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    byte[] signPartMessage = signPartitionRSA(3, keyA, pkcs1Padding0Result);
                    if (signPartMessage == null || signPartMessage.length == 0) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    String detail = (response == null) ? null : response.Data.responseInfo.detail;
                    if (detail == null || detail.isEmpty()) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    byte[] keyB = null;
                    try {
                        keyB = SdkStorageUtils.base64Decode(response.Data.responseInfo.detail);
                    } catch (Exception e) {
                    }
                    if (keyB == null) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    byte[] combinedSignatureBytes = combinePartitionRSASignature(keyA, keyB, signPartMessage);
                    if (combinedSignatureBytes == null || combinedSignatureBytes.length == 0) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    // Starts as an empty array, so a throwing unwrap and an empty result are
                    // handled by the same check.
                    byte[] finalResult = new byte[0];
                    try {
                        // unwrap receives the combined signature over the padded sign() output.
                        // Its return value is the finished signed data, posted as Base64.
                        finalResult = finalSignedData.unwrap(combinedSignatureBytes);
                    } catch (Exception e) {
                    }
                    if (finalResult == null || finalResult.length == 0) {
                        postCodeResult(RPT_OBJECT, index, "");
                        return;
                    }
                    postCodeResult(RESULT_OBJECT, index, SdkStorageUtils.base64Encode(finalResult));
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postCodeResult(RPT_OBJECT, index, error.message);
                }
            });

        // As in signAndSendRsa, the code handler is replaced only after the request has started.
        attachCodeCallback(code_Callback);
    }

    /**
     * Sends a CredentialInfo to the handler set by attachResultCallback. 110 reaches onAccepted
     * and 111 reaches onRejected; without a handler nothing happens.
     */
    private void postCredentialResult(int code, CredentialInfo credentialInfo) {
        if (resultCallback != null) {
            Message msg = new Message();
            msg.what = code;
            msg.obj = credentialInfo;
            resultCallback.sendMessage(msg);
        }
    }

    /**
     * Sends the collected map with the success code. The map handler passes it to onMapResult, or
     * calls onCodeMessage(0, "") if the object is not a HashMap.
     */
    void postMapResult(HashMap<String, String> map) {
        if (mapCallback != null) {
            Message msg = new Message();
            msg.what = RESULT_OBJECT;
            msg.obj = map;
            mapCallback.sendMessage(msg);
        }
    }

    /**
     * Each attach method wraps the callback in a new handler made with Handler's no-argument
     * constructor. That binds the handler to the Looper of the thread making the public call, so
     * the calling thread must have a Looper, and results are delivered on it.
     */
    private void attachResultCallback(ResultCallback resultCallback) {
        setCredentialHandler(new CallbackHandler_CredentialInfo(context, resultCallback));
    }

    /**
     * Replaces the string handler shared by all MessageCallback-based methods on this instance.
     */
    private void attachStringCallback(MessageCallback messageCallback) {
        setInfoHandler(new CallbackHandler_InfoMsg(context, messageCallback));
    }

    /**
     * Replaces the map handler used by the list methods.
     */
    private void attachMapCallback(MapCallback mapCallback) {
        setMapHandler(new CallbackHandler_HashMap(context, mapCallback));
    }

    /**
     * Replaces the per-index code handler used by signAndSendRsa and signPkcs7AndSend.
     */
    private void attachCodeCallback(CodeCallback code_Callback) {
        setCodeHandler(new CallbackHandler_CodeMsg(context, code_Callback));
    }

    /**
     * The setters only swap the field. A message already sent to the previous handler is still
     * delivered by that handler.
     */
    private void setCredentialHandler(CallbackHandler_CredentialInfo handler) {
        this.resultCallback = handler;
    }

    private void setInfoHandler(CallbackHandler_InfoMsg handler) {
        this.callbackHandler = handler;
    }

    private void setMapHandler(CallbackHandler_HashMap handler) {
        this.mapCallback = handler;
    }

    private void setCodeHandler(CallbackHandler_CodeMsg handler) {
        this.messageCallback = handler;
    }

    /**
     * Only 1024 and 2048 bits pass. Most public methods call this before doing anything, and
     * verifyPkcs7Signature and verifyWithCertificate do not.
     */
    private static boolean checkLength(int length) {
        if (length == 1024 || length == 2048)
            return true;
        else
            return false;
    }

    /**
     * Encrypts both key parts with the pin hash and stores them.
     */
    boolean checkCertificate(String alias, String pinHash, String keyA, String keyB, int algLength) {
        // Same stored format as createCertificateAndCheckKey: keyA plus keyB, encrypted with the
        // first 16 characters of pinHash. registerKeyPair passes the Base64 key part and the
        // device id, which keeps the suffix that loadKeyPart checks.
        String password = pinHash.substring(0, 16);
        String keyTemp = SdkStorageUtils.encryptWithKey(keyA + keyB, password);
        // Only the key-part entry is rewritten and the stored public key is left unchanged. The
        // return value mirrors saveDenRandom.
        if (SdkStorageUtils.saveDenRandom(context, alias, keyTemp, "RSA", algLength))
            return true;
        else
            return false;
    }

    /**
     * Stores a registration result. p10 goes to the public-key entry, and keyA + keyB, encrypted
     * with the first 16 characters of signMessageV1, goes to the key-part entry. Callers pass the
     * server's code field as keyA, the device id as keyB and the status field as p10. Both saves
     * run even if the first fails, and true needs both.
     */
    private boolean createCertificateAndCheckKey(String alias, String signMessageV1, String keyA, String keyB, String p10, int algLength) {
        boolean handleCert = SdkStorageUtils.savePubKey(context, alias, p10, "RSA", algLength);
        String password = signMessageV1.substring(0, 16);
        String keyTemp = SdkStorageUtils.encryptWithKey(keyA + keyB, password);
        boolean handleKey = SdkStorageUtils.saveDenRandom(context, alias, keyTemp, "RSA", algLength);
        return handleCert && handleKey;
    }

    /**
     * Hash protecting the local key part; depending on the pin_process setting it is derived from the pin or from
     * the device id.
     */
    String getPinHash(String pin, String alias) {
        // Defaults to true, so the pin-based form is used when the pin_process resource is missing
        // or cannot be read.
        boolean isIMEI = true;
        try {
            isIMEI = context.getResources().getBoolean(R.bool.pin_process);
        } catch (Exception e) {
        }
        String password;
        if (isIMEI) {
            // Pin form: the pin, a literal "0", then the alias. The input differs from
            // hashConcat's, so the local password never equals the server credential.
            password = pin + "0" + alias;
        } else {
            // Device form: the pin is not part of the input, so every pin gives the same hash, and
            // changing the pin does not change the local password.
            password = SdkStorageUtils.getAndroidId(context, alias) + alias;
        }
        return hashString(password);
    }

    /**
     * Sends a string result to the MessageCallback handler, where 110 becomes onNotice and 111
     * becomes onError. Dropped when no handler is attached.
     */
    void postStringResult(int code, String message) {
        if (callbackHandler != null) {
            Message msg = new Message();
            msg.what = code;
            msg.obj = message;
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Failure for one list index. The map handler calls onCodeMessage with arg1 as the index and
     * the message as the text.
     */
    final void postMapError(int index, String message) {
        if (mapCallback != null) {
            Message msg = new Message();
            msg.what = RPT_OBJECT;
            msg.obj = message;
            msg.arg1 = index;
            mapCallback.sendMessage(msg);
        }
    }

    /**
     * Native merge of the local key part, the server's partial value and the local partial value.
     * Callers treat a null or empty result as failure.
     */
    private native byte[] combinePartitionRSASignature(byte[] keyA, byte[] keyB, byte[] signPartMsg);

    /**
     * Native partial operation with a key part. Every call in this class passes 3 as authID.
     * encryptAsync and signRsaData also call it with the decoded stored public key in place of a
     * key part.
     */
    private native byte[] signPartitionRSA(int authID, byte[] keyA, byte[] plainText);

    /**
     * Native check. Callers treat 0 as a valid signature and any other value as invalid.
     */
    private native int verifyPartitionRSASignature(int authID, byte[] keyA, byte[] plainText, byte[] signMsg);

    /**
     * Retrieves the locally stored key of the given user.
     *
     * @param algLength algorithm length
     * @param userId    user identification
     * @return The key as a string.
     */
    @SneakyThrows
    public String getKeyByLength(int algLength, String userId) throws BusinessException {
        // @SneakyThrows lets these plain Exceptions escape without a throws clause. Parameter
        // errors carry a descriptive message, while missing storage data ends in BusinessException
        // with an empty message.
        if (SdkStorageUtils.isNullOrEmpty(userId)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("algorithm length: " + algLength);
        }
        // Public-key entries are looked up by userId here. The value sits under PUBKEYRSA plus the
        // length, e.g. PUBKEYRSA1024.
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userId, "RSA", algLength);
        String keyTemp = map != null ? (String) map.get("PUBKEYRSA" + algLength) : null;
        if (keyTemp != null && !keyTemp.isEmpty()) {
            return keyTemp;
        } else {
            throw new BusinessException("");
        }
    }

    /**
     * Retrieves the locally stored key and checks it against the key known to the server.
     *
     * @param userId    user identification
     * @param appId     application identification
     * @param deviceId  device identification
     * @param algLength algorithm length
     * @return The key as a String.
     */
    @SneakyThrows
    public String getCheckedKey(String userId, String appId, String deviceId, int algLength) throws BusinessException {
        // appId and userId are required; deviceId may be empty and is passed on as given.
        if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("keyExist:algorithm length: " + algLength + " not supported");
        }
        String keyTemp = null;
        // The local public key must exist before the server is asked at all.
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userId, "RSA", algLength);
        if (map != null)
            keyTemp = (String) map.get("PUBKEYRSA" + algLength);
        if (SdkStorageUtils.isNullOrEmpty(keyTemp)) {
            throw new BusinessException("");
        }
        // Synchronous lookup of the server's key for this user, with the headers from withHeaders
        // as extra params.
        CertServiceImpl post3013 = new CertServiceImpl(this.context, appId, deviceId);
        post3013.setExtraParams(headers);
        // The stored Base64 text must equal the server's keyValue exactly; any difference,
        // including a missing server value, throws.
        if (!keyTemp.equals(post3013.getKeyInfo(userId, algLength, "RSA").info.keyValue)) {
            throw new BusinessException("");
        }
        // Even with matching keys, the local key files must exist, so holding only the public key
        // is not enough.
        if (!SdkStorageUtils.hasKeyFiles(this.context, userId, "RSA", algLength)) {
            throw new BusinessException("");
        }
        return keyTemp;
    }

    /**
     * Generates a key pair through the server and stores the local key part and certificate.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param certInfo      certificate information sent to the server
     * @param alias         user certificate identification
     * @param pin           password protecting the local key part
     * @return the value returned by the server and stored as certificate
     */
    @SneakyThrows
    public String requestCertificate(String applicationId, String userId, String deviceId, int algLength, String certInfo, String alias, String pin) throws BusinessException {
        // Only applicationId, alias and pin are required. userId, deviceId and certInfo are passed
        // on as given.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("generateKeyRSA:algorithm length: " + algLength + " not supported");
        }
        // The device id is sent to the server and also appended to the stored key part, so that
        // loadKeyPart can later check that the blob belongs to this device.
        String keyB = SdkStorageUtils.getAndroidId(context, alias);
        String fullAppIdWithPin = hashConcat(pin, alias);
        String pinHash2 = getPinHash(pin, alias);
        if (SdkStorageUtils.isNullOrEmpty(fullAppIdWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash2)) {
            throw new BusinessException("");
        }
        // Synchronous registration call. Its responseInfo supplies the status and code fields used
        // below.
        ResponseBody.ResponseInfo responseHeader = new ApiClient(context).registerDevice(applicationId, userId, deviceId, algLength,
            certInfo, alias, fullAppIdWithPin, keyB).Data.responseInfo;
        // status is stored as the public-key entry and also returned. code is stored, encrypted,
        // as the local key part.
        String expiry = responseHeader.status;
        String certificate = responseHeader.code;
        if (expiry == null || expiry.isEmpty() || certificate == null || certificate.isEmpty()) {
            throw new BusinessException("");
        }
        // Both saves have to succeed; if only one succeeds the method still throws
        // BusinessException.
        if (!createCertificateAndCheckKey(alias, pinHash2, certificate, keyB, expiry, algLength)) {
            throw new BusinessException("");
        }
        return expiry;
    }

    /**
     * Builds a PKCS#10 request locally and signs it with the partitioned private key.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param certInfo      subject information of the request
     * @param alias         user certificate identification
     * @param pin           password protecting the local key part
     * @param hashAlg       SHA1, SHA224, SHA256, SHA384 or SHA512
     * @return the encoded CSR
     */
    @SneakyThrows
    public String requestCsr(String applicationId, String userId, String deviceId, int algLength, String certInfo, String alias, String pin, String hashAlg) throws BusinessException {
        String keyTemp = null;
        // Unlike requestCertificate, deviceId, certInfo and hashAlg are required here too.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(deviceId) || SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(certInfo) || SdkStorageUtils.isNullOrEmpty(hashAlg)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("getCSR_RSA:algorithm length: " + algLength + " not supported");
        }
        // Only the five SHA names are accepted; the empty string allowed by the PKCS#7 methods is
        // rejected here.
        if (!("SHA1".equals(hashAlg) || "SHA224".equals(hashAlg) || "SHA256".equals(hashAlg) || "SHA384".equals(hashAlg) || "SHA512".equals(hashAlg))) {
            throw new Exception("getCSR_RSA:hashAlg " + hashAlg + " not supported");
        }

        // The public key is looked up by alias here, not by userId.
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, alias, "RSA", algLength);
        if (map != null) {
            keyTemp = (String) map.get("PUBKEYRSA" + algLength);
        }
        if (keyTemp == null || keyTemp.isEmpty()) {
            throw new BusinessException("");
        }
        byte[] pubKeyBytes = SdkStorageUtils.base64Decode(keyTemp);
        if (pubKeyBytes == null) {
            throw new BusinessException("");
        }
        RSAPublicKey rsaPublicKeyInfo = null;
        try {
            // Parse errors are swallowed and turn into BusinessException just below.
            rsaPublicKeyInfo = CryptoUtils.parseRsaPublicKeyStruct(pubKeyBytes);
        } catch (Exception e) {
        }
        if (rsaPublicKeyInfo == null) {
            throw new BusinessException("");
        }
        a.d.a.a.b_2 certReqBuilder = null;
        try {
            // certReqBuilder is created from certInfo, hashAlg and the parsed public key. An
            // IOException or IllegalArgumentException leaves it null, which throws below.
            certReqBuilder = a.d.a.a.b_2.a(certInfo, hashAlg, rsaPublicKeyInfo);
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        }
        if (certReqBuilder == null) {
            throw new BusinessException("");
        }
        byte[] p10ToSign = null;
        try {
            // The output of certReqBuilder.a() is the byte string that gets padded and signed
            // jointly.
            p10ToSign = certReqBuilder.a();
        } catch (IOException e) {
        }
        if (p10ToSign == null) {
            throw new BusinessException("");
        }
        byte[] p10WithPKCS1 = null;
        try {
            // Pads to the bit length of the stored modulus rather than to algLength, so the
            // comparison below catches a stored key whose size differs from the requested one.
            p10WithPKCS1 = SdkStorageUtils.padForRsa(p10ToSign, rsaPublicKeyInfo.getModulus().bitLength());
        } catch (Exception e) {
        }
        if (p10WithPKCS1 == null) {
            throw new Exception("getCSR_RSA: info after pkcs1Padding1 is empty");
        }
        // Bytes to bits. A 2048-bit modulus pads to 256 bytes, and 256 << 3 = 2048 matches. A
        // stored 1024-bit key requested as 2048 gives 128 << 3 = 1024 and throws.
        int len = p10WithPKCS1.length << 3;
        if (algLength != len) {
            throw new Exception("getCSR_RSA:algorithm length and plaintext length does not match. plaintext length: " + p10WithPKCS1.length + " algorithm length:" + algLength);
        }
        // The server receives the pin-plus-alias hash; pinHash2 decrypts the local part.
        String fullAppIdWithPin = hashConcat(pin, alias);
        String pinHash2 = getPinHash(pin, alias);
        if (SdkStorageUtils.isNullOrEmpty(fullAppIdWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash2)) {
            throw new BusinessException("");
        }
        // Synchronous signing request. It runs before the local key part is decrypted, so the
        // server is contacted even if the local part turns out to be unusable.
        ResponseEnvelope response = new ApiClient(context).sign(applicationId, userId, deviceId, algLength,
            alias, SdkStorageUtils.base64Encode(p10WithPKCS1), fullAppIdWithPin, SdkStorageUtils.getAndroidId(context, alias));

        // keyTemp is reused for the Base64 key part. An empty string from loadKeyPart means no
        // usable local part for this pin and device.
        keyTemp = loadKeyPart(alias, pinHash2, algLength);
        byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
        if (keyTemp.isEmpty() || keyA == null || keyA.length == 0) {
            throw new BusinessException("");
        }
        byte[] partOne = this.signPartitionRSA(3, keyA, p10WithPKCS1);
        if (partOne == null || partOne.length == 0) {
            throw new BusinessException("");
        }

        // A null response is tolerated here and ends in BusinessException, like an empty detail.
        String detail = (response == null) ? null : response.Data.responseInfo.detail;
        if (detail == null || detail.isEmpty()) {
            throw new BusinessException("");
        }
        byte[] keyB = null;
        try {
            keyB = SdkStorageUtils.base64Decode(response.Data.responseInfo.detail);
        } catch (Exception e) {
        }
        if (keyB == null) {
            throw new BusinessException("");
        }
        // Combining the local key part, the server's partial value and the local partial value
        // gives the signature over the padded request.
        byte[] signature = combinePartitionRSASignature(keyA, keyB, partOne);
        if (signature == null || signature.length == 0) {
            throw new BusinessException("");
        }
        // The signature is handed to certReqBuilder.b, and the Base64 of certReqBuilder.d() is
        // returned. An IOException from d() leaves csr null and throws below.
        certReqBuilder.b(signature);
        String csr = null;
        try {
            csr = SdkStorageUtils.base64Encode(certReqBuilder.d());
        } catch (IOException e) {
        }
        if (SdkStorageUtils.isNullOrEmpty(csr)) {
            throw new BusinessException("");
        }

        return csr;
    }

    /**
     * PKCS#1 signature with the partitioned private key. The data may be at most (algLength / 8 - 11) bytes long.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param pin                    password protecting the local key part
     * @param message                the data to be signed
     * @return the encoded signature
     */
    @SneakyThrows
    public String signPkcs1Data(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, String pin, byte[] message) throws BusinessException {
        byte[] signMessage = null;
        // userId and deviceId are not checked; an empty message is rejected.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || SdkStorageUtils.isNullOrEmpty(pin) || message == null || message.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("keyLen with RSA sign only can be 1024 or 2048");
        }
        // PKCS#1 v1.5 padding takes 11 bytes, so 1024 bits allow 128 - 11 = 117 data bytes and
        // 2048 bits allow 256 - 11 = 245. A 246-byte message with 2048 throws.
        int maxLength = (algLength >> 3) - 11;
        if (message.length > maxLength) {
            throw new Exception("data length is incorrect with keyLen : " + algLength + " , data length can not be longer  than " + maxLength + ". data length :" + message.length);
        }

        // After the check above, the padded block is one full modulus length.
        signMessage = SdkStorageUtils.padForRsa(message, algLength);
        if (signMessage == null || signMessage.length == 0) {
            throw new BusinessException("");
        }
        // appWithPin is sent to the server, while pinHash decrypts the local part; their inputs
        // differ as described in getPinHash.
        String appWithPin = hashConcat(pin, userCertIdentification);
        String pinHash = getPinHash(pin, userCertIdentification);
        if (SdkStorageUtils.isNullOrEmpty(appWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash)) {
            throw new BusinessException("");
        }

        // Synchronous signing request. The server's partial value comes back in the response's
        // detail field.
        ResponseEnvelope response = new ApiClient(context).sign(applicationId, userId, deviceId, algLength,
            userCertIdentification, SdkStorageUtils.base64Encode(signMessage), appWithPin, SdkStorageUtils.getAndroidId(context, userCertIdentification));
        String keyTemp = loadKeyPart(userCertIdentification, pinHash, algLength);
        byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);

        if (keyTemp.isEmpty() || keyA == null || keyA.length == 0) {
            throw new BusinessException("");
        }
        byte[] partOne = this.signPartitionRSA(3, keyA, signMessage);
        if (partOne == null || partOne.length == 0) {
            throw new BusinessException("");
        }
        // A null response is tolerated here and ends in BusinessException.
        String detail = (response == null) ? null : response.Data.responseInfo.detail;
        if (detail == null || detail.isEmpty()) {
            throw new BusinessException("");
        }
        byte[] keyB = null;
        try {
            keyB = SdkStorageUtils.base64Decode(response.Data.responseInfo.detail);
        } catch (Exception e) {
        }
        if (keyB == null) {
            throw new BusinessException("");
        }
        // The combined bytes are returned as the signature; nothing checks them against the public
        // key before they are returned.
        byte[] signature = combinePartitionRSASignature(keyA, keyB, partOne);
        if (signature == null || signature.length == 0) {
            throw new BusinessException("");
        }
        return SdkStorageUtils.base64Encode(signature);
    }

    /**
     * Fluent setter. The map is kept by reference and used by later key-info lookups on this
     * instance.
     */
    public RequestMethodRSA withHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Checks the stored key against the server and continues the key pair generation.
     *
     * @param algLength     algorithm length
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param alias         user certificate identification
     * @param pin           password
     * @param certInfo      certificate information
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void generateKeyPairAsync(int algLength, final String applicationId, String userId, String deviceId, @NonNull final String alias, @NonNull final String pin, @NonNull final String certInfo, @NonNull final MessageCallback callback) {
        // Validation failures throw through @SneakyThrows before any callback is invoked.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || callback == null || SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(certInfo)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            // Same length rule as everywhere else: 1024 or 2048 bits.
            throw new Exception("unsupported algLength for RSA : algLength " + algLength);
        }
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, alias, "RSA", algLength);
        // The stored public key is looked up by alias.
        String keyTemp = map != null ? (String) map.get("PUBKEYRSA" + algLength) : null;

        if (SdkStorageUtils.isNullOrEmpty(keyTemp)) {
            // No stored key: the callback is called directly, on the calling thread, and no
            // handler is attached for this call.
            callback.onError("");
        } else {
            PostModelimpl attributeRequestPost = new PostModelimpl(this.context, applicationId, deviceId);
            attributeRequestPost.setHeaders(headers);
            // The server's key info is handled by RsaInfoCallback, which receives this instance,
            // the stored key and all the request values.
            attributeRequestPost.getInfo(alias, algLength, "RSA", new RsaInfoCallback(this, keyTemp, alias, algLength, pin, applicationId, userId, deviceId, certInfo));
            // The string handler is installed after getInfo has been started.
            attachStringCallback(callback);
        }
    }

    /**
     * Requests a certificate from the given certificate information.
     *
     * @param algLength     algorithm length
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param alias         user certificate identification
     * @param pin           password
     * @param certInfo      certificate information
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void genCertWithP10Async(int algLength, String applicationId, String userId, String deviceId, String alias, String pin, CertInfo certInfo, MessageCallback callback) {
        // certInfo is an object here and only has to be non-null.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || certInfo == null || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("genCertRSAWithP10Info:algorithm length: " + algLength + " not supported");
        }
        // pin and certInfo go to the sender as given, not as hashes, and the device id is added.
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);
        certRequestSender.sendRsaGenCertFjjh(algLength, applicationId, userId, deviceId, alias, pin, certInfo, IMEI, new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                ResponseEnvelope response = (ResponseEnvelope) obj;
                ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                // The trace field carries the success value. A null or empty trace counts as
                // failure with an empty message.
                String expiry = responseHeader.trace;
                if (SdkStorageUtils.isNullOrEmpty(expiry)) {
                    postStringResult(RPT_OBJECT, "");
                } else {
                    postStringResult(RESULT_OBJECT, expiry);
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody error) {
                // Server errors reach onError with the server's message.
                postStringResult(RPT_OBJECT, error.message);
            }
        });

        attachStringCallback(callback);
    }

    /**
     * Requests a certificate.
     *
     * @param algLength     algorithm length
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param alias         user certificate identification
     * @param pin           password
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void generateCertAsync(int algLength, String applicationId, String userId, String deviceId, String alias, String pin, MessageCallback callback) {
        // userId and deviceId may be empty.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("genCert:algorithm length: " + algLength + " not supported");
        }
        // Only the server credential is computed; this flow never touches the local key part.
        String appWithPin = hashConcat(pin, alias);
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);
        certRequestSender.sendRsaGenCertWithUser(algLength, applicationId, userId, deviceId, alias, appWithPin, IMEI, new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                ResponseEnvelope response = (ResponseEnvelope) obj;
                ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                // As in genCertWithP10Async, trace is the result and an empty trace is a failure.
                String expiry = responseHeader.trace;
                if (SdkStorageUtils.isNullOrEmpty(expiry)) {
                    postStringResult(RPT_OBJECT, "");
                } else {
                    postStringResult(RESULT_OBJECT, expiry);
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody error) {
                postStringResult(RPT_OBJECT, error.message);
            }
        });

        attachStringCallback(callback);
    }

    /**
     * Decrypts data with the partitioned private key. The data must be exactly algLength bits long.
     *
     * @param algLength     algorithm length
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param alias         user certificate identification
     * @param pin           password
     * @param message       the data to be decrypted
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void signPkcs1Async(int algLength, String applicationId, String userId, String deviceId, String alias, String pin, byte[] message, MessageCallback callback) {
        // The message must be present. Its length rule follows on the next check.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null || message == null || message.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // The input must be one full RSA block: 128 bytes for 1024 bits or 256 for 2048. A
        // 255-byte message with algLength 2048 gives 2040 and throws.
        if (!(checkLength(algLength) && algLength == (message.length << 3))) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: " + message.length + " algorithm length:" + algLength);
        }
        // appWithPin is sent to the server and pinHash decrypts the local part, as in the signing
        // paths.
        String appWithPin = hashConcat(pin, alias);
        String pinHash = getPinHash(pin, alias);
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);

        // The raw block, without padding, goes to the server as Base64. Unlike the signing paths,
        // the server's partial value is read from decryptDetail.
        certRequestSender.sendRsaDataDec(algLength, applicationId, userId, deviceId, alias, appWithPin, SdkStorageUtils.base64Encode(message), IMEI,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    // The local key part is loaded only after the server has answered.
                    String keyTemp = loadKeyPart(alias, pinHash, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (keyTemp.isEmpty() || keyA == null) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // Local partial operation on the same unpadded input block that was sent to
                    // the server.
                    byte[] partOne = signPartitionRSA(3, keyA, message);
                    if (partOne == null || partOne.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                    // decryptDetail, not detail, carries the server's part for decryption
                    // requests.
                    String detail = responseHeader.decryptDetail;
                    if (detail == null || detail.isEmpty()) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyB = SdkStorageUtils.base64Decode(detail);
                    if (keyB == null || keyB.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // The combined result is the padded plaintext block.
                    byte[] signature = combinePartitionRSASignature(keyA, keyB, partOne);
                    if (signature == null || signature.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] plainBytes = null;
                    try {
                        // unpadRsa strips the padding; any exception leaves plainBytes null.
                        plainBytes = SdkStorageUtils.unpadRsa(signature);
                    } catch (Exception e) {
                    }
                    // The recovered data has to fit a padded block: 1 to 117 bytes for 1024 bits
                    // and 1 to 245 for 2048. Anything else is a failure.
                    if (plainBytes == null || plainBytes.length == 0 || plainBytes.length > (algLength >> 3) - 11) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // The plaintext is posted as Base64.
                    String plain = SdkStorageUtils.base64Encode(plainBytes);
                    postStringResult(RESULT_OBJECT, plain);
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Decrypts a symmetric key with the partitioned private key and uses it to decrypt the cipher text.
     *
     * @param algLength     algorithm length
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param alias         user certificate identification
     * @param pin           password
     * @param cipherText    data decrypted with the recovered key
     * @param message       data decrypted with the partitioned private key, exactly algLength bits long
     * @param key           input of the key derivation
     * @param authID        64 or 65, selects the key derivation
     * @param paddingMode   48 (without IV) or 49 (with IV)
     * @param iv            initialization vector, used when paddingMode is 49
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void symmetricDecryptAsync(int algLength, String applicationId, String userId, String deviceId, @NonNull String alias, @NonNull String pin, @NonNull byte[] cipherText, @NonNull byte[] message, @NonNull byte[] key, int authID, int paddingMode, byte[] iv, @NonNull MessageCallback callback) {
        // pin is not part of this check, so hashConcat and getPinHash receive it as given.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || callback == null || message == null || message.length == 0 || key == null || key.length == 0 || cipherText == null || cipherText.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // Same full-block rule as signPkcs1Async: 128 or 256 bytes.
        if (!(checkLength(algLength) && algLength == (message.length << 3))) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: " + message.length + " algorithm length: " + algLength);
        }
        String appWithPin = hashConcat(pin, alias);
        String pinHash = getPinHash(pin, alias);

        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);

        // Same request as signPkcs1Async. The RSA block holding the wrapped key is decrypted
        // jointly with the server.
        certRequestSender.sendRsaDataDec(algLength, applicationId, userId, deviceId, alias, appWithPin, SdkStorageUtils.base64Encode(message), IMEI,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    String keyTemp = loadKeyPart(alias, pinHash, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (keyTemp.isEmpty() || keyA == null) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] partOne = signPartitionRSA(3, keyA, message);
                    if (partOne == null || partOne.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                    String detail = responseHeader.decryptDetail;
                    if (detail == null || detail.isEmpty()) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyB = SdkStorageUtils.base64Decode(detail);
                    if (keyB == null || keyB.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // keyT is the padded block holding the wrapped key.
                    byte[] keyT = combinePartitionRSASignature(keyA, keyB, partOne);
                    if (keyT == null || keyT.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] plainKey = null;
                    try {
                        plainKey = SdkStorageUtils.unpadRsa(keyT);
                    } catch (Exception e) {
                    }
                    // The recovered key bytes must be 1 to 117 bytes long for 1024 bits or 1 to
                    // 245 for 2048.
                    if (plainKey == null || plainKey.length == 0 || plainKey.length > (algLength >> 3) - 11) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyResult = null;
                    // paddingMode and authID are checked only after the server round trip, so an
                    // unsupported value still sends the request and is then reported through
                    // onError with an empty message.
                    if (paddingMode != 48 && paddingMode != 49) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    if (authID != 64 && authID != 65) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // authID 64 selects the CryptoUtils AES routines and 65 the SM4 routines.
                    // paddingMode 48 selects ECB and 49 CBC with iv. Each call gets the caller's
                    // key and the recovered plainKey, and any exception leaves keyResult null.
                    if (authID == 64) {
                        if (paddingMode == 48) {
                            try {
                                keyResult = CryptoUtils.aesEcbDecrypt(key, plainKey, 32);
                            } catch (Exception e) {
                            }
                        }
                        if (paddingMode == 49) {
                            try {
                                keyResult = CryptoUtils.aesCbcDecrypt(key, plainKey, iv, 32);
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (authID == 65) {
                        if (paddingMode == 48) {
                            try {
                                keyResult = CryptoUtils.sm4EcbDecrypt(key, plainKey);
                            } catch (Exception e) {
                            }
                        }
                        if (paddingMode == 49) {
                            try {
                                keyResult = CryptoUtils.sm4CbcDecrypt(key, plainKey, iv);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // No branch ran, or the chosen routine failed or returned nothing.
                    if (keyResult == null || keyResult.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] plainBytes = null;
                    try {
                        // The result of the symmetric step is passed to rsaDecryptWithPrivateKey
                        // with cipherText and the constant 16. An exception leaves plainBytes
                        // null.
                        plainBytes = CryptoUtils.rsaDecryptWithPrivateKey(cipherText, keyResult, 16);
                    } catch (Exception e) {
                    }
                    if (plainBytes == null || plainBytes.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // The decrypted cipher text is posted as Base64.
                    String plain = SdkStorageUtils.base64Encode(plainBytes);
                    postStringResult(RESULT_OBJECT, plain);
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Saves the signing certificate.
     *
     * @param algLength algorithm length
     * @param userId    user identification
     * @param signCert  the certificate to store
     * @param callback  callback, executed after the command is executed
     */
    @SneakyThrows
    public void saveSignCert(int algLength, String userId, String signCert, MessageCallback callback) {
        // Runs synchronously: the callback fires before this method returns and no handler is
        // attached. Storage is keyed by userId.
        if (checkLength(algLength)) {
            if (SdkStorageUtils.saveSignCert(this.context, userId, signCert, "RSA", algLength)) {
                callback.onNotice("");
            } else {
                callback.onError("");
            }
        } else {
            throw new Exception("saveSignCert:algorithm length: " + algLength + " not supported");
        }
    }

    /**
     * Retrieves the locally stored key of the given user.
     *
     * @param algLength    algorithm length
     * @param userId       user identification
     * @param mainCallback main thread callback
     */
    @SneakyThrows
    public void getStoredKey(int algLength, String userId, MessageCallback mainCallback) {
        // mainCallback is called directly, so no handler or Looper is involved.
        if (SdkStorageUtils.isNullOrEmpty(userId) || mainCallback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("algorithm length: " + algLength);
        }
        // Synchronous lookup by userId. The callback receives the stored Base64 key text, or
        // onError with an empty message when there is none.
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userId, "RSA", algLength);
        String keyTemp = map != null ? (String) map.get("PUBKEYRSA" + algLength) : null;

        if (keyTemp != null && !keyTemp.isEmpty()) {
            mainCallback.onNotice(keyTemp);
        } else {
            mainCallback.onError("");
        }
    }

    /**
     * Encrypts data with the locally stored key.
     *
     * @param algorithmBitLength algorithm length, 1024 or 2048
     * @param userId             user identification
     * @param data               the data to be encrypted, at most (algorithmBitLength / 8 - 11) bytes
     * @param callback           callback, executed after the command is executed
     */
    @SneakyThrows
    public void encryptAsync(int algorithmBitLength, String userId, byte[] data, MessageCallback callback) {
        // Validation throws through @SneakyThrows; every later failure goes to callback.onError
        // directly.
        if (SdkStorageUtils.isNullOrEmpty(userId) || callback == null || data == null || data.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algorithmBitLength)) {
            throw new Exception("keyLen with RSA enc only can be 1024 or 2048");
        }

        // Worked limits: 1024 bits allow at most 117 bytes and 2048 bits at most 245.
        if (data.length > (algorithmBitLength >> 3) - 11) {
            throw new Exception("data length is incorrect with kenLen : " + algorithmBitLength + " , data length can not be longer  than " + ((algorithmBitLength >> 3) - 11) + ". data length :" + data.length);
        }
        byte[] paddingData = SdkStorageUtils.padForRsa(data, algorithmBitLength);
        // The padded block must be exactly algorithmBitLength / 8 bytes, 128 or 256; any other
        // length goes to onError.
        if (paddingData.length != (algorithmBitLength >> 3)) {
            callback.onError("");
            return;
        }
        String keyTemp = null;
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userId, "RSA", algorithmBitLength);
        if (map != null)
            keyTemp = (String) map.get("PUBKEYRSA" + algorithmBitLength);
        if (keyTemp == null || keyTemp.isEmpty()) {
            callback.onError("");
            return;
        }
        // The decoded stored public key is the key input of the native call here, so neither the
        // server nor the pin is involved.
        byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
        if (keyA == null || keyA.length == 0) {
            callback.onError("");
            return;
        }
        byte[] partOne = signPartitionRSA(3, keyA, paddingData);
        if (partOne == null || partOne.length == 0) {
            callback.onError("");
            return;
        }
        // The native output is posted as Base64.
        String result = SdkStorageUtils.base64Encode(partOne);
        // Called synchronously on the caller's thread, before this method returns.
        callback.onNotice(result);
    }

    /**
     * Verifies a signature with the locally stored key.
     *
     * @param algorithmBitLength algorithm length, 1024 or 2048
     * @param userId             user identification
     * @param plainData          raw data
     * @param signedData         signature value
     * @param callback           callback, executed after the command is executed
     */
    @SneakyThrows
    public void verifyAsync(int algorithmBitLength, String userId, byte[] plainData, byte[] signedData, MessageCallback callback) {
        if (SdkStorageUtils.isNullOrEmpty(userId) || plainData == null || plainData.length == 0 || signedData == null || signedData.length == 0 || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }

        // The plain data is padded like a signing input, so it may be at most 117 bytes for 1024
        // bits or 245 for 2048.
        if (!checkLength(algorithmBitLength) || (((algorithmBitLength >> 3) - 11) < plainData.length)) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: " + plainData.length + " algorithm length:" + algorithmBitLength);
        }
        byte[] bytePlain = SdkStorageUtils.padForRsa(plainData, algorithmBitLength);
        if (bytePlain == null || bytePlain.length == 0) {
            callback.onError("");
            return;
        }
        String keyTemp = null;
        // The public key is looked up by userId, like the other local-key methods.
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userId, "RSA", algorithmBitLength);
        if (map != null)
            keyTemp = (String) map.get("PUBKEYRSA" + algorithmBitLength);

        if (keyTemp == null || keyTemp.isEmpty()) {
            callback.onError("");
            return;
        }
        byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
        if (keyA == null) {
            callback.onError("");
            return;
        }
        // 0 means valid. Both outcomes call the callback directly, without a handler.
        int signatureResult = verifyPartitionRSASignature(3, keyA, bytePlain, signedData);
        if (signatureResult == 0) {
            callback.onNotice("");
            return;
        }
        callback.onError("");
    }

    /**
     * Builds a PKCS#10 request locally and signs it with the partitioned private key.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param certInfo      subject information of the request
     * @param alias         user certificate identification
     * @param pin           password
     * @param hashAlg       SHA1, SHA224, SHA256, SHA384 or SHA512
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void signPkcs7Async(String applicationId, String userId, String deviceId, int algLength, String certInfo, String alias, String pin, String hashAlg, MessageCallback callback) {
        // deviceId, certInfo and hashAlg are required, as in requestCsr.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(deviceId) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null || SdkStorageUtils.isNullOrEmpty(certInfo) || SdkStorageUtils.isNullOrEmpty(hashAlg)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("getCSR_RSA:algorithm length: " + algLength + " not supported");
        }
        if (!("SHA1".equals(hashAlg) || "SHA224".equals(hashAlg) || "SHA256".equals(hashAlg) || "SHA384".equals(hashAlg) || "SHA512".equals(hashAlg))) {
            throw new Exception("getCSR_RSA:hashAlg " + hashAlg + " not supported");
        }
        String keyTemp = null;
        // Lookup by alias, as in requestCsr.
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, alias, "RSA", algLength);
        if (map != null)
            keyTemp = (String) map.get("PUBKEYRSA" + algLength);

        if (keyTemp == null || keyTemp.isEmpty()) {
            callback.onError("");
            return;
        }
        byte[] pubKeyBytes = SdkStorageUtils.base64Decode(keyTemp);
        if (pubKeyBytes == null) {
            callback.onError("");
            return;
        }
        RSAPublicKey rsaPublicKeyInfo = null;
        try {
            rsaPublicKeyInfo = CryptoUtils.parseRsaPublicKeyStruct(pubKeyBytes);
        } catch (Exception e) {
        }
        if (rsaPublicKeyInfo == null) {
            callback.onError("");
            return;
        }

        // From here on the request is built as in requestCsr. Failures before sending call onError
        // directly, while the two length checks below throw.
        a.d.a.a.b_2 certReqBuilder = null;
        try {
            certReqBuilder = a.d.a.a.b_2.a(certInfo, hashAlg, rsaPublicKeyInfo);
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        }
        if (certReqBuilder == null) {
            callback.onError("");
            return;
        }

        byte[] p10ToSign = null;
        try {
            p10ToSign = certReqBuilder.a();
        } catch (IOException e) {
        }
        if (p10ToSign == null) {
            callback.onError("");
            return;
        }
        byte[] p10WithPKCS1 = null;
        try {
            // Padding to the modulus bit length of the stored key, so the check below compares
            // that length with algLength.
            p10WithPKCS1 = SdkStorageUtils.padForRsa(p10ToSign, rsaPublicKeyInfo.getModulus().bitLength());
        } catch (Exception e) {
        }
        if (p10WithPKCS1 == null) {
            throw new Exception("getCSR_RSA: info after pkcs1Padding1 is empty");
        }
        // For example, a 256-byte padded block gives 2048 and matches algLength 2048.
        int len = p10WithPKCS1.length << 3;
        if (algLength != len) {
            throw new Exception("getCSR_RSA:algorithm length and plaintext length does not match. plaintext length: " + p10WithPKCS1.length + " algorithm length:" + algLength);
        }
        // pinWithAlias is the server credential and pinHash the local decryption hash.
        String pinWithAlias = hashConcat(pin, alias);
        String pinHash = getPinHash(pin, alias);
        if (SdkStorageUtils.isNullOrEmpty(pinWithAlias) || SdkStorageUtils.isNullOrEmpty(pinHash)) {
            callback.onError("");
            return;
        }
        // Effectively final copies for the anonymous callback, which needs them because
        // p10WithPKCS1 and certReqBuilder are both assigned more than once above.
        byte[] paddedRequest = p10WithPKCS1;
        a.d.a.a.b_2 requestBuilder = certReqBuilder;
        CertRequestSender certRequestSender = new CertRequestSender(context);

        certRequestSender.sendRsaSign(applicationId, userId, deviceId, algLength, alias, SdkStorageUtils.base64Encode(p10WithPKCS1), pinWithAlias, SdkStorageUtils.getAndroidId(context, alias),
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    String keyTemp = loadKeyPart(alias, pinHash, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (keyTemp.isEmpty() || keyA == null || keyA.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // Local partial operation over the padded request, the same bytes that were
                    // sent to the server.
                    byte[] partOne = signPartitionRSA(3, keyA, paddedRequest);
                    if (partOne == null || partOne.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    // A null response is tolerated and reported as failure.
                    String detail = (response == null) ? null : response.Data.responseInfo.detail;
                    if (detail == null || detail.isEmpty()) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyB = null;
                    try {
                        keyB = SdkStorageUtils.base64Decode(response.Data.responseInfo.detail);
                    } catch (Exception e) {
                    }
                    if (keyB == null) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] signature = combinePartitionRSASignature(keyA, keyB, partOne);
                    if (signature == null || signature.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // The combined signature goes to requestBuilder.b, and the Base64 of
                    // requestBuilder.d() is the posted result. An IOException from d() leaves csr
                    // null, which is a failure.
                    requestBuilder.b(signature);
                    String csr = null;
                    try {
                        csr = SdkStorageUtils.base64Encode(requestBuilder.d());
                    } catch (IOException e) {
                    }
                    if (SdkStorageUtils.isNullOrEmpty(csr)) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    postStringResult(RESULT_OBJECT, csr);
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Generates a key pair through the server and stores the local key part and certificate.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param certInfo      certificate information sent to the server
     * @param alias         user certificate identification
     * @param pin           password protecting the local key part
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void generateKeyAsync(String applicationId, String userId, String deviceId, int algLength, String certInfo, String alias, String pin, MessageCallback callback) {
        // certInfo is not required here and is sent as given.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("generateKeyRSA:algorithm length: " + algLength + " not supported");
        }
        // The device id is sent to the server and later appended to the stored key part.
        String keyB = SdkStorageUtils.getAndroidId(context, alias);
        String fullAppIdWithPin = hashConcat(pin, alias);
        String pinHash2 = getPinHash(pin, alias);
        // An empty hash is reported directly to the callback, without a handler.
        if (SdkStorageUtils.isNullOrEmpty(fullAppIdWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash2)) {
            callback.onError("");
            return;
        }
        CertRequestSender certRequestSender = new CertRequestSender(context);
        certRequestSender.sendRsaRegister(applicationId, userId, deviceId, algLength, certInfo, alias, fullAppIdWithPin, keyB,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    // The response is cast without a null check, so the sender is expected to call
                    // onObject only with a ResponseEnvelope.
                    ResponseBody.ResponseInfo responseHeader = ((ResponseEnvelope) obj).Data.responseInfo;
                    String expiry = responseHeader.status;
                    String certificate = responseHeader.code;
                    if (expiry == null || expiry.isEmpty() || certificate == null || certificate.isEmpty()) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // status becomes the stored public key and the posted result; code becomes the
                    // encrypted key part.
                    if (createCertificateAndCheckKey(alias, pinHash2, certificate, keyB, expiry, algLength)) {
                        postStringResult(RESULT_OBJECT, expiry);
                    } else {
                        postStringResult(RPT_OBJECT, "");
                    }
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Signs up to 20 messages as PKCS#7 one after another.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param alias         user certificate identification
     * @param pin           password
     * @param messageList   the list of data to be signed
     * @param certInfo      signer certificate
     * @param hashAlg       "", SHA1, SHA224, SHA256, SHA384 or SHA512
     * @param callback      callback of Map
     */
    @SneakyThrows
    public void signPkcs7ListAsync(String applicationId, String userId, String deviceId, int algLength, String alias, String pin, List<String> messageList, String certInfo, String hashAlg, MapCallback callback) {
        // Every entry must be present as a list; the entries themselves are decoded later.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null || messageList == null || messageList.size() == 0 || SdkStorageUtils.isNullOrEmpty(certInfo) || SdkStorageUtils.isNullOrEmpty(hashAlg)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("algorithm length NORMAL_ERROR: " + algLength);
        }
        // The empty string is listed as a hash name here, unlike requestCsr and signPkcs7Async.
        if (!("".equals(hashAlg) || "SHA1".equals(hashAlg) || "SHA224".equals(hashAlg) || "SHA256".equals(hashAlg) || "SHA384".equals(hashAlg) || "SHA512".equals(hashAlg))) {
            throw new Exception("signPKCS7_RSA:hashAlg " + hashAlg + " not supported");
        }
        // At most 20 entries; a list of 21 throws before any request.
        if (messageList.size() > 20) {
            throw new Exception("The size of list can not be greater than 20");
        }

        // One-element array shared with the collector, so a value written there is seen through
        // the same reference.
        boolean[] waitResult = {false};
        // Sized for the list; it is shared with RsaCollector, which receives it together with the
        // list.
        final HashMap<String, String> map = new HashMap<>(messageList.size());
        // Entries are Base64 text. Only entry 0 is decoded and signed here.
        byte[] original_byte = SdkStorageUtils.base64Decode(messageList.get(0));
        if (original_byte == null || original_byte.length == 0) {
            // A bad first entry is reported directly as code 0 with an empty message, and no
            // handler is attached.
            callback.onCodeMessage(0, "");
            return;
        }
        // Entry 0 starts with index 0. RsaCollector receives the result for that index, along with
        // the map, the list, the flag and all the request values.
        signPkcs7AndSend(0, applicationId, userId, deviceId, algLength, alias, pin, original_byte, certInfo, hashAlg,
            new RsaCollector(this, map, messageList, waitResult, applicationId, userId, deviceId, algLength, alias, pin, certInfo, hashAlg));
        // The map handler is installed after the first request has started.
        attachMapCallback(callback);
    }

    /**
     * Signs up to 20 messages as PKCS#1 one after another.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param alias         user certificate identification
     * @param pin           password
     * @param messageList   the list of data to be signed
     * @param callback      callback of Map
     */
    @SneakyThrows
    public void signPkcs1ListAsync(String applicationId, String userId, String deviceId, int algLength, String alias, String pin, List<String> messageList, MapCallback callback) {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null || messageList == null || messageList.size() == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // The 20-entry limit is checked before the key length here, the reverse of
        // signPkcs7ListAsync.
        if (messageList.size() > 20) {
            throw new Exception("The size of list can not be greater than 20");
        }
        if (!checkLength(algLength)) {
            throw new Exception("keyLen with RSA sign only can be 1024 or 2048");
        }
        boolean[] waitResult = {false};
        final HashMap<String, String> map = new HashMap<>(messageList.size());
        byte[] original_byte = SdkStorageUtils.base64Decode(messageList.get(0));
        if (original_byte == null || original_byte.length == 0) {
            callback.onCodeMessage(0, "");
            return;
        }
        // Only entry 0 is length-checked here. A 200-byte entry passes with 2048 bits (limit 245)
        // but fails with 1024 (limit 117).
        if ((original_byte).length > (algLength >> 3) - 11) {
            callback.onCodeMessage(0, "");
            return;
        }
        // RsaEncryptCollector receives the result for index 0 together with the list, the map, the
        // flag and the request values.
        signAndSendRsa(0, algLength, applicationId, userId, deviceId, alias, pin, original_byte,
            new RsaEncryptCollector(this, messageList, map, waitResult, algLength, applicationId, userId, deviceId, alias, pin));
        attachMapCallback(callback);
    }

    /**
     * Generates a key pair with an operation request and stores the local key part and certificate.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param pin                    password protecting the local key part
     * @param requestOperation       operation request sent to the server
     * @param resultCallback         callback, executed after the command is executed
     */
    @SneakyThrows
    public void generateKeyOperationAsync(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, String pin, OperationRequest requestOperation, final ResultCallback resultCallback) {
        // requestOperation may be null; it is passed on as given.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || SdkStorageUtils.isNullOrEmpty(pin) || resultCallback == null)
            throw new Exception("parameterIsEmptyOrNull");
        if (!checkLength(algLength)) {
            throw new Exception("generateKeyRSA:algorithm length: " + algLength + " not supported");
        }
        // The device id is sent as keyB and also stored after the key part.
        String keyB = SdkStorageUtils.getAndroidId(context, userCertIdentification);

        String appWithPin = hashConcat(pin, userCertIdentification);
        String pinHash = getPinHash(pin, userCertIdentification);
        if (SdkStorageUtils.isNullOrEmpty(appWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash)) {
            // Hash failures are reported through onRejected directly, on the calling thread, with
            // an empty name.
            CredentialInfo error = new CredentialInfo();
            error.name = "";
            resultCallback.onRejected(error);
            return;
        }
        CertRequestSender certRequestSender = new CertRequestSender(context);
        certRequestSender.sendRsaRegistCert(applicationId, userId, deviceId, algLength, userCertIdentification, appWithPin, keyB, requestOperation,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                    // status and code both have to be non-empty, as in the other registration
                    // paths.
                    String ECertReady = responseHeader.status;
                    String certificate = responseHeader.code;
                    if (ECertReady == null || ECertReady.isEmpty() || certificate == null || certificate.isEmpty()) {
                        CredentialInfo error = new CredentialInfo();
                        error.name = "";
                        postCredentialResult(RPT_OBJECT, error);
                        return;
                    }
                    // On success the CredentialInfo carries result as name, msg as secret, trace
                    // as token and status as expiry.
                    if (createCertificateAndCheckKey(userCertIdentification, pinHash, certificate, keyB, ECertReady, algLength)) {
                        CredentialInfo credentialInfo = new CredentialInfo();
                        ResponseBody data = response.Data;
                        credentialInfo.name = data.result;
                        credentialInfo.secret = data.msg;
                        credentialInfo.token = data.responseInfo.trace;
                        credentialInfo.expiry = ECertReady;
                        postCredentialResult(RESULT_OBJECT, credentialInfo);
                    } else {
                        // A failed local save is reported as a rejection with an empty name.
                        CredentialInfo credentialInfo = new CredentialInfo();
                        credentialInfo.name = "";
                        postCredentialResult(RPT_OBJECT, credentialInfo);
                    }
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    // Server errors carry the message as name and the code as secret.
                    CredentialInfo credentialInfo = new CredentialInfo();
                    credentialInfo.name = error.message;
                    credentialInfo.secret = error.code;
                    postCredentialResult(RPT_OBJECT, credentialInfo);
                }
            });

        attachResultCallback(resultCallback);
    }

    /**
     * Updates the RSA certificate.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param alias         user certificate identification
     * @param secret        value passed on to the server
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void updateRsaCertAsync(String applicationId, String userId, String deviceId, int algLength, String alias, String secret, MessageCallback callback) {
        // secret is not validated and may be null or empty.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("updateRSACert:algorithm length: " + algLength + " not supported");
        }
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);
        // The device id is sent with the secret; no pin is involved.
        certRequestSender.sendRsaCertUpdate(applicationId, userId, deviceId, algLength, alias, IMEI, secret,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    // Any response that reaches onObject counts as success, with an empty message.
                    postStringResult(RESULT_OBJECT, "");
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Builds a PKCS#7 signed data structure and signs it with the partitioned private key.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param pin                    password
     * @param message                data to be signed
     * @param certInfo               signer certificate
     * @param mechanism              "", SHA1, SHA224, SHA256, SHA384 or SHA512
     * @param callback               callback, executed after the command is executed
     */
    @SneakyThrows
    public void signPkcs7BytesAsync(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, String pin, byte[] message, String certInfo, String mechanism, MessageCallback callback) throws IOException, CertificateParsingException {
        // mechanism is passed to SmSignedData as the hash algorithm name.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null || message == null || message.length == 0 || SdkStorageUtils.isNullOrEmpty(certInfo) || SdkStorageUtils.isNullOrEmpty(mechanism)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("algorithm length NORMAL_ERROR: " + algLength);
        }
        // The empty string is listed, but the empty check on mechanism above runs first.
        if (!("".equals(mechanism) || "SHA1".equals(mechanism) || "SHA224".equals(mechanism) || "SHA256".equals(mechanism) || "SHA384".equals(mechanism) || "SHA512".equals(mechanism))) {
            throw new Exception("signPKCS7_RSA:hashAlg " + mechanism + " not supported");
        }
        X509CertificateObject[] chain = new X509CertificateObject[1];
        ASN1InputStream ais = null;
        try {
            // If decoding or opening the stream throws, ais stays null and onError is called
            // directly.
            ais = new ASN1InputStream(SdkStorageUtils.base64Decode(certInfo));
        } catch (Exception e) {
        }
        if (ais == null) {
            callback.onError("");
            return;
        }
        // Unlike signPkcs7AndSend, read and parse errors here are not caught; they leave the
        // method as exceptions.
        ASN1Sequence sequence = (ASN1Sequence) ais.readObject();
        chain[0] = new X509CertificateObject(org.bouncycastle.asn1.x509.Certificate.getInstance(sequence));
        SmSignedData signedData = null;
        byte[] p7ToSign = null;
        try {
            // null is passed as the first argument, with the current time as in signPkcs7AndSend.
            // Any exception leaves p7ToSign null.
            signedData = new SmSignedData(null, chain, mechanism, new Date());
            signedData.update(message);
            p7ToSign = signedData.sign();
        } catch (Exception e) {
        }

        if (signedData == null || p7ToSign == null || p7ToSign.length == 0) {
            callback.onError("");
            return;
        }
        // PKCS#1 padding
        byte[] p10WithPKCS1 = SdkStorageUtils.padForRsa(p7ToSign, algLength);

        // A null or empty padded block goes to onError.
        if (p10WithPKCS1 == null || p10WithPKCS1.length == 0) {
            callback.onError("");
            return;
        }
        // keyId holds the server credential from hashConcat; pinWithAlias holds the local
        // decryption hash from getPinHash.
        String keyId = hashConcat(pin, userCertIdentification);
        String pinWithAlias = getPinHash(pin, userCertIdentification);
        if (SdkStorageUtils.isNullOrEmpty(keyId) || SdkStorageUtils.isNullOrEmpty(pinWithAlias)) {
            callback.onError("");
            return;
        }
        // Effectively final copy of signedData, which is assigned twice above, so the callback can
        // capture it.
        SmSignedData safeSignedData = signedData;
        CertRequestSender certRequestSender = new CertRequestSender(context);
        // The device id is read once and sent with the request.
        String fixedDeviceID = SdkStorageUtils.getAndroidId(context, userCertIdentification);
        certRequestSender.sendRsaSign(applicationId, userId, deviceId, algLength, userCertIdentification, SdkStorageUtils.base64Encode(p10WithPKCS1), keyId, fixedDeviceID,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    String keyTemp = loadKeyPart(userCertIdentification, pinWithAlias, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (keyTemp.isEmpty() || keyA == null || keyA.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // The local partial operation runs over the same padded bytes that were sent
                    // to the server.
                    byte[] partOne = signPartitionRSA(3, keyA, p10WithPKCS1);
                    if (partOne == null || partOne.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    // A null response is tolerated and reported as failure.
                    String detail = (response == null) ? null : response.Data.responseInfo.detail;
                    if (detail == null || detail.isEmpty()) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyB = null;
                    try {
                        keyB = SdkStorageUtils.base64Decode(response.Data.responseInfo.detail);
                    } catch (Exception e) {
                    }
                    if (keyB == null) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyResult = combinePartitionRSASignature(keyA, keyB, partOne);
                    if (keyResult == null || keyResult.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // put the signature into the signed data
                    byte[] finalResult = new byte[0];
                    try {
                        // unwrap receives the combined signature and returns the finished signed
                        // data; any exception leaves the empty array in place.
                        finalResult = safeSignedData.unwrap(keyResult);
                    } catch (Exception e) {
                    }
                    if (finalResult == null || finalResult.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    postStringResult(RESULT_OBJECT, SdkStorageUtils.base64Encode(finalResult));
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * PKCS#1 signature with the partitioned private key. The data may be at most (algLength / 8 - 11) bytes long.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param alias         user certificate identification
     * @param pin           password
     * @param message       data to be signed
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void signDataAsync(String applicationId, String userId, String deviceId, int algLength, String alias, String pin, byte[] message, MessageCallback callback) {
        // userId and deviceId are not checked.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null || message == null || message.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("keyLen with RSA sign only can be 1024 or 2048");
        }
        // 117 bytes for 1024 bits, 245 for 2048.
        int maxLength = (algLength >> 3) - 11;
        if (message.length > maxLength) {
            throw new Exception("data length is incorrect with keyLen : " + algLength + " , data length can not be longer  than " + maxLength + ". data length :" + message.length);
        }
        // Padding happens before the request, so the server and the native call see the same
        // block.
        byte[] signMessage = SdkStorageUtils.padForRsa(message, algLength);
        if (signMessage == null || signMessage.length == 0) {
            callback.onError("");
            return;
        }
        String appWithPin = hashConcat(pin, alias);
        String pinHash = getPinHash(pin, alias);
        if (SdkStorageUtils.isNullOrEmpty(appWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash)) {
            callback.onError("");
            return;
        }
        CertRequestSender certRequestSender = new CertRequestSender(context);
        certRequestSender.sendRsaSign(applicationId, userId, deviceId, algLength, alias, SdkStorageUtils.base64Encode(signMessage), appWithPin, SdkStorageUtils.getAndroidId(context, alias),
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    String keyTemp = loadKeyPart(alias, pinHash, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (keyTemp.isEmpty() || keyA == null || keyA.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // The local partial operation runs over the padded message.
                    byte[] partOne = signPartitionRSA(3, keyA, signMessage);
                    if (partOne == null || partOne.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    // A null response is tolerated and reported as failure.
                    String detail = (response == null) ? null : response.Data.responseInfo.detail;
                    if (detail == null || detail.isEmpty()) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyB = null;
                    try {
                        keyB = SdkStorageUtils.base64Decode(response.Data.responseInfo.detail);
                    } catch (Exception e) {
                    }
                    if (keyB == null) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] signature = combinePartitionRSASignature(keyA, keyB, partOne);
                    // The success check is inverted compared with the other methods, but the
                    // result is the same: a non-empty signature is posted as Base64, otherwise a
                    // failure with an empty message.
                    if (signature != null && signature.length != 0) {
                        postStringResult(RESULT_OBJECT, SdkStorageUtils.base64Encode(signature));
                        return;
                    }
                    postStringResult(RPT_OBJECT, "");
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Updates the RSA certificate with an operation request.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param requestOperation       operation request sent to the server
     * @param resultCallback         callback, executed after the command is executed
     */
    @SneakyThrows
    public void updateRsaCertOperationAsync(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, OperationRequest requestOperation, final ResultCallback resultCallback) {
        // requestOperation may be null; it is passed on as given.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || resultCallback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("updateRSACert:algorithm length: " + algLength + " not supported");
        }
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, userCertIdentification);
        // The device id and requestOperation are sent; no pin is involved.
        certRequestSender.sendRsaGenCert(applicationId, userId, deviceId, algLength, userCertIdentification, IMEI, requestOperation,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                    // trace decides success. On success name is result and token is trace, and no
                    // expiry is set.
                    String slopeInt = responseHeader.trace;

                    if (slopeInt == null || slopeInt.isEmpty()) {
                        // An empty trace is a rejection with an empty name.
                        CredentialInfo error = new CredentialInfo();
                        error.name = "";
                        postCredentialResult(RPT_OBJECT, error);
                    } else {
                        CredentialInfo credentialInfo = new CredentialInfo();
                        ResponseBody data = response.Data;
                        credentialInfo.name = data.result;
                        credentialInfo.token = data.responseInfo.trace;
                        postCredentialResult(RESULT_OBJECT, credentialInfo);
                    }
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    // Server errors carry the message as name and the code as secret, as in
                    // generateKeyOperationAsync.
                    CredentialInfo credentialInfo = new CredentialInfo();
                    credentialInfo.name = error.message;
                    credentialInfo.secret = error.code;
                    postCredentialResult(RPT_OBJECT, credentialInfo);
                }
            });

        attachResultCallback(resultCallback);
    }

    /**
     * Asks the server to log out the RSA certificate.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param resultCallback         callback, executed after the command is executed
     */
    @SneakyThrows
    public void logoutRsaCertAsync(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, final MessageCallback resultCallback) {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || resultCallback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("logoutRSACert:algorithm length: " + algLength + " not supported");
        }
        // Only the ids and the device id identify the certificate; no pin is sent.
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, userCertIdentification);
        certRequestSender.sendRsaCertRevoke(applicationId, userId, deviceId, algLength, userCertIdentification, IMEI,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    // Any response that reaches onObject counts as success.
                    postStringResult(RESULT_OBJECT, "");
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(resultCallback);
    }

    /**
     * Has the server verify a signature.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param message                signed data, at most (algLength / 8 - 11) bytes
     * @param signature              signature value
     * @param callback               callback, executed after the command is executed
     */
    @SneakyThrows
    public void verifyRemoteAsync(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, byte[] message, byte[] signature, MessageCallback callback) {
        // message and signature must both be non-empty.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || signature == null || signature.length == 0 || callback == null || message == null || message.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // The message has to fit a padded block: at most 117 bytes for 1024 bits or 245 for 2048.
        if (!checkLength(algLength) || (((algLength >> 3) - 11) < message.length)) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: " + message.length + " algorithm length:" + algLength);
        }
        // Padded locally, like the signing paths, and both values are sent Base64 encoded.
        byte[] bytePlain = SdkStorageUtils.padForRsa(message, algLength);
        if (bytePlain == null || bytePlain.length == 0) {
            callback.onError("");
            return;
        }
        CertRequestSender certRequestSender = new CertRequestSender(context);
        certRequestSender.sendRsaVerify(applicationId, userId, deviceId, algLength, userCertIdentification, SdkStorageUtils.base64Encode(bytePlain), SdkStorageUtils.base64Encode(signature), SdkStorageUtils.getAndroidId(context, userCertIdentification),
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    // Any response that reaches onObject counts as a valid signature.
                    postStringResult(RESULT_OBJECT, "");
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Checks the stored key against the key known to the server.
     *
     * @param userId        user identification
     * @param applicationId application identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param callback      callback, receives the key on success
     */
    @SneakyThrows
    public void checkKeyExistAsync(String userId, String applicationId, String deviceId, int algLength, MessageCallback callback) {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userId) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("keyExist:algorithm length: " + algLength + " not supported");
        }
        String keyTemp = null;
        // Lookup by userId, as in getCheckedKey.
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userId, "RSA", algLength);
        if (map != null)
            keyTemp = (String) map.get("PUBKEYRSA" + algLength);
        if (SdkStorageUtils.isNullOrEmpty(keyTemp)) {
            // No stored key: the callback is called directly and no handler is attached.
            callback.onError("");
        } else {
            PostModelimpl attributeRequestPost = new PostModelimpl(this.context, applicationId, deviceId);
            attributeRequestPost.setHeaders(headers);
            // Effectively final copy for the listener, since keyTemp is assigned more than once.
            String storedKey = keyTemp;
            // Asynchronous form of getCheckedKey: the stored key must equal the server's keyValue
            // and the key files must exist.
            attributeRequestPost.getInfo(userId, algLength, "RSA", new KeyInfoListener() {
                @Override
                public void onMessage(String message) {
                    // Messages from the lookup are reported as failures carrying their text.
                    postStringResult(RPT_OBJECT, message);
                }

                @Override
                public void onKeyInfo(KeyInfoResponse keyInfo) {
                    if (storedKey.equals(keyInfo.info.keyValue)) {
                        // RequestMethodRSA.this reaches the outer context from inside the
                        // anonymous listener.
                        if (SdkStorageUtils.hasKeyFiles(RequestMethodRSA.this.context, userId, "RSA", algLength)) {
                            postStringResult(RESULT_OBJECT, storedKey);
                            return;
                        }
                    }
                    // A mismatch or missing key files both end here with an empty message.
                    postStringResult(RPT_OBJECT, "");
                }
            });
            attachStringCallback(callback);
        }
    }

    /**
     * Replaces the pin protecting the local key part after checking the stored key against the server.
     *
     * @param algLength              algorithm length
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param userCertIdentification user certificate identification
     * @param pin                    current password
     * @param newPin                 new password
     * @return true on success
     */
    @SneakyThrows
    public boolean registerKeyPair(int algLength, String applicationId, String userId, String deviceId, String userCertIdentification, String pin, String newPin) throws BusinessException {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(newPin))
            throw new Exception("parameterIsEmptyOrNull");
        if (!checkLength(algLength))
            throw new Exception("unsupported algLength for RSA : algLength " + algLength);
        String keyTemp = null;
        // Lookup by the certificate alias.
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userCertIdentification, "RSA", algLength);
        if (map != null)
            keyTemp = (String) map.get("PUBKEYRSA" + algLength);
        if (SdkStorageUtils.isNullOrEmpty(keyTemp))
            throw new BusinessException("");
        CertServiceImpl post3013 = new CertServiceImpl(this.context, applicationId, deviceId);
        post3013.setExtraParams(headers);
        // The stored key must match the server's keyValue before the pin is touched.
        if (!keyTemp.equals(post3013.getKeyInfo(userCertIdentification, algLength, "RSA").info.keyValue))
            throw new BusinessException("");
        if (!SdkStorageUtils.hasKeyFiles(this.context, userCertIdentification, "RSA", algLength))
            throw new BusinessException("");
        // Server credential for the current pin.
        String key = hashConcat(pin, userCertIdentification);
        // The current pin is checked on the server before the local part is read.
        new ApiClient(this.context).checkPin(algLength, applicationId, userId, deviceId, userCertIdentification, key, SdkStorageUtils.getAndroidId(this.context, userCertIdentification));
        // keyA stays as the Base64 text of the key part and is stored again in that form.
        String keyA = loadKeyPart(userCertIdentification, getPinHash(pin, userCertIdentification), algLength);
        // keyA must be non-empty and decodable, otherwise the change stops before the server is
        // asked to switch.
        if (keyA.isEmpty() || SdkStorageUtils.base64Decode(keyA) == null)
            throw new BusinessException("");
        // Server credential for the new pin, built the same way as the old one.
        String newKey = hashConcat(newPin, userCertIdentification);
        // The server switches to the new credential before the local part is re-encrypted.
        new ApiClient(this.context).changePin(algLength, applicationId, userId, deviceId, userCertIdentification, key, newKey, SdkStorageUtils.getAndroidId(this.context, userCertIdentification));
        // Re-encrypts key part plus device id with the new pin's hash, keeping the suffix format
        // that loadKeyPart expects.
        if (!checkCertificate(userCertIdentification, getPinHash(newPin, userCertIdentification), keyA, SdkStorageUtils.getAndroidId(this.context, userCertIdentification), algLength)) {
            throw new BusinessException("");
        }
        return true;
    }

    /**
     * Verifies a signature with the locally stored key.
     *
     * @param algLength algorithm length, 1024 or 2048
     * @param userId    user identification
     * @param plainText raw data
     * @param signText  signature value
     * @return true if the signature is valid
     */
    @SneakyThrows
    public boolean verifySignature(int algLength, String userId, byte[] plainText, byte[] signText) throws BusinessException {
        if (SdkStorageUtils.isNullOrEmpty(userId) || plainText == null || plainText.length == 0 || signText == null || signText.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // Allowed lengths: 1 to 117 bytes for 1024 bits, 1 to 245 for 2048.
        if (!(checkLength(algLength) && (((algLength >> 3) - 11) >= plainText.length))) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: " + plainText.length + " algorithm length:" + algLength);
        }
        // Padded the same way as for signing before the native comparison.
        byte[] bytePlain = SdkStorageUtils.padForRsa(plainText, algLength);
        if (bytePlain == null || bytePlain.length == 0) {
            throw new BusinessException("");
        }
        String keyTemp = null;
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userId, "RSA", algLength);
        if (map != null)
            keyTemp = (String) map.get("PUBKEYRSA" + algLength);

        if (keyTemp == null || keyTemp.isEmpty()) {
            throw new BusinessException("");
        }
        byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
        if (keyA == null) {
            throw new BusinessException("");
        }
        // 0 means valid; any other value throws BusinessException.
        int signatureResult = verifyPartitionRSASignature(3, keyA, bytePlain, signText);
        if (signatureResult != 0) {
            throw new BusinessException("");
        }
        return true;
    }

    /**
     * Verifies the pin with the server and checks that the local key part can be decrypted.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param pin                    password
     * @return true on success
     */
    @SneakyThrows
    public boolean checkPinOnly(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, String pin) throws BusinessException {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || SdkStorageUtils.isNullOrEmpty(pin)) {
            throw new Exception("parameterIsEmptyOrNull");
        }

        if (!checkLength(algLength)) {
            throw new Exception("keyLen with RSA sign only can be 1024 or 2048");
        }

        // key is the server credential and pinHash the local decryption hash.
        String key = hashConcat(pin, userCertIdentification);
        String pinHash = getPinHash(pin, userCertIdentification);
        if (SdkStorageUtils.isNullOrEmpty(key) || SdkStorageUtils.isNullOrEmpty(pinHash)) {
            throw new BusinessException("");
        }
        // The pin is checked on the server first.
        new ApiClient(this.context).checkPin(algLength, applicationId, userId, deviceId, userCertIdentification, key,
            SdkStorageUtils.getAndroidId(this.context, userCertIdentification));
        // The decoded local part proves only that the hash decrypts a blob carrying this device's
        // id.
        String keyA = loadKeyPart(userCertIdentification, pinHash, algLength);
        byte[] keyB = SdkStorageUtils.base64Decode(keyA);
        if (keyA.isEmpty() || keyB == null || keyB.length == 0) {
            throw new BusinessException("");
        }
        return true;
    }

    /**
     * Has the server verify a signature.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param message                signed data, at most (algLength / 8 - 11) bytes
     * @param signature              signature value
     * @return true on success
     */
    @SneakyThrows
    public boolean verifyRsaDataOnly(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, byte[] message, byte[] signature) throws BusinessException {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || signature == null || signature.length == 0 || message == null || message.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // The message has to fit a padded block: at most 117 bytes for 1024 bits or 245 for 2048.
        if (!checkLength(algLength) || (((algLength >> 3) - 11) < message.length)) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: " + message.length + " algorithm length:" + algLength);
        }

        // Padded like a signing input, so the server receives the same block that signing sends.
        byte[] bytePlain = SdkStorageUtils.padForRsa(message, algLength);
        if (bytePlain == null || bytePlain.length == 0) {
            throw new BusinessException("");
        }

        // true is returned whenever verify returns without throwing; nothing in the response is
        // inspected.
        new ApiClient(this.context).verify(applicationId, userId, deviceId, algLength, userCertIdentification, SdkStorageUtils.base64Encode(bytePlain),
            SdkStorageUtils.base64Encode(signature), SdkStorageUtils.getAndroidId(this.context, userCertIdentification));
        return true;
    }

    /**
     * Verifies a PKCS#7 signature.
     *
     * @param originalData the signed content
     * @param signedData   the PKCS#7 signed data
     * @return true if the signature is valid
     */
    @SneakyThrows
    public boolean verifyPkcs7Signature(byte[] originalData, byte[] signedData) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CRLException, CertificateEncodingException {
        if (originalData == null || originalData.length == 0 || signedData == null || signedData.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }

        // SmSignedData parses the signed data, and the original content is fed to it with update
        // before verify.
        SmSignedData sd = new SmSignedData(signedData);
        sd.update(originalData);
        return sd.verify();
    }

    /**
     * Verifies a PKCS#1 signature with the public key of a certificate.
     *
     * @param certificateBytes encoded certificate
     * @param plainData        expected result of decrypting the signature
     * @param signature        signature value
     * @param paddingModel     0 or 17 (PKCS#1), 18 (OAEP), 16 (no padding)
     * @return true if the decrypted signature equals the expected data
     */
    public boolean verifyWithCertificate(byte[] certificateBytes, byte[] plainData, byte[] signature, int paddingModel) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {
        if (plainData == null || certificateBytes == null || plainData.length == 0 || certificateBytes.length == 0 || signature == null || signature.length == 0) {
            throw new SdkException("parameterIsEmptyOrNull");
        }
        // Standard JCA X.509 parsing; only a parse failure is turned into SdkException.
        CertificateFactory fact = CertificateFactory.getInstance("X509");
        Certificate cer;
        try {
            cer = fact.generateCertificate(new ByteArrayInputStream(certificateBytes));
        } catch (CertificateException e) {
            throw new SdkException("certificate could not be parsed");
        }
        PublicKey publicKey = cer.getPublicKey();
        Cipher cipher = null;
        // Only 0, 16, 17 and 18 pass, so one of the branches below always sets the cipher.
        if (paddingModel != 0 && paddingModel != 17 && paddingModel != 18 && paddingModel != 16) {
            throw new SdkException("unsupported paddingModel: " + paddingModel);
        }
        // 0 and 17 both select PKCS#1 v1.5, 18 selects OAEP and 16 no padding.
        if (paddingModel == 0 || paddingModel == 17) {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }
        if (paddingModel == 18) {
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        }
        if (paddingModel == 16) {
            cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        }
        // Decrypting the signature with the public key recovers the signed block. With NoPadding
        // the recovered bytes are a full modulus-length block, so plainData has to be that whole
        // block.
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        cipher.update(signature);

        // Exact byte comparison: any difference returns false. A signature whose padding does not
        // decode makes doFinal throw BadPaddingException instead.
        return Arrays.equals(cipher.doFinal(), plainData);
    }

    /**
     * Decrypts data with the partitioned private key. The data must be exactly algLength bits long.
     *
     * @param algLength              algorithm length
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param userCertIdentification user certificate identification
     * @param pin                    password
     * @param inputDecrypted         the data to be decrypted
     * @return the decrypted data
     */
    @SneakyThrows
    public byte[] decryptRsaData(int algLength, String applicationId, String userId, String deviceId, String userCertIdentification, String pin, byte[] inputDecrypted) throws BusinessException {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || SdkStorageUtils.isNullOrEmpty(pin) || inputDecrypted == null || inputDecrypted.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // The input must be one full RSA block: 128 bytes for 1024 bits or 256 for 2048.
        if (!(checkLength(algLength) && algLength == (inputDecrypted.length << 3))) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: " + inputDecrypted.length + " algorithm length:" + algLength);
        }
        String key = hashConcat(pin, userCertIdentification);
        String pinHash = getPinHash(pin, userCertIdentification);

        // Synchronous decryption request. The server receives hashConcat as key and the raw block
        // as Base64.
        ResponseEnvelope response = new ApiClient(this.context).decryptData(algLength, applicationId, userId, deviceId, userCertIdentification, key, SdkStorageUtils.base64Encode(inputDecrypted), SdkStorageUtils.getAndroidId(this.context, userCertIdentification));

        // keyB holds the decoded local key part and keyT, below, the server's partial value; the
        // combine call receives them in that order.
        String keyA = loadKeyPart(userCertIdentification, pinHash, algLength);
        byte[] keyB = SdkStorageUtils.base64Decode(keyA);
        if (keyA.isEmpty() || keyB == null) {
            throw new BusinessException("");
        }

        // Local partial operation on the unpadded input block.
        byte[] partOne = this.signPartitionRSA(3, keyB, inputDecrypted);
        if (partOne == null || partOne.length == 0) {
            throw new BusinessException("");
        }
        // The server's part is read from decryptDetail, as in signPkcs1Async.
        String detail = response.Data.responseInfo.decryptDetail;
        if (detail == null || detail.isEmpty()) {
            throw new BusinessException("");
        }
        byte[] keyT = SdkStorageUtils.base64Decode(detail);
        if (keyT == null || keyT.length == 0) {
            throw new BusinessException("");
        }
        // The combined result is the padded plaintext block.
        byte[] combinedSignatureBytes = combinePartitionRSASignature(keyB, keyT, partOne);
        if (combinedSignatureBytes == null || combinedSignatureBytes.length == 0) {
            throw new BusinessException("");
        }
        byte[] plainBytes = null;
        try {
            plainBytes = SdkStorageUtils.unpadRsa(combinedSignatureBytes);
        } catch (Exception e) {
        }
        // The recovered data must be 1 to 117 bytes long for 1024 bits or 1 to 245 for 2048.
        if (plainBytes == null || plainBytes.length == 0 || plainBytes.length > (algLength >> 3) - 11) {
            throw new BusinessException("");
        }
        return plainBytes;
    }

    /**
     * Encrypts data with the locally stored key.
     *
     * @param algLength algorithm length, 1024 or 2048
     * @param userId    user identification
     * @param plainText the data to be encrypted, at most (algLength / 8 - 11) bytes
     * @return the encrypted data
     */
    @SneakyThrows
    public byte[] signRsaData(int algLength, String userId, byte[] plainText) throws BusinessException {
        if (SdkStorageUtils.isNullOrEmpty(userId) || plainText == null || plainText.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("keyLen with RSA enc only can be 1024 or 2048");
        }

        // Worked limits: 117 bytes for 1024 bits, 245 for 2048.
        if (plainText.length > ((algLength >> 3) - 11)) {
            throw new Exception("data length is incorrect with kenLen : " + algLength + " , data length can not be longer  than " + ((algLength >> 3) - 11) + ". data length :" + plainText.length);
        }
        byte[] bytePlain = SdkStorageUtils.padForRsa(plainText, algLength);

        // The padded block must be exactly 128 or 256 bytes long.
        if (bytePlain.length != (algLength >> 3)) {
            throw new BusinessException("");
        }
        String keyTemp = null;
        HashMap map = SdkStorageUtils.getPubKeyEntries(this.context, userId, "RSA", algLength);
        if (map != null)
            keyTemp = (String) map.get("PUBKEYRSA" + algLength);
        if (keyTemp == null || keyTemp.isEmpty()) {
            throw new BusinessException("");
        }
        // The decoded stored public key is the key input here; no server and no pin are involved.
        byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
        if (keyA == null || keyA.length == 0) {
            throw new BusinessException("");
        }
        byte[] partOne = signPartitionRSA(3, keyA, bytePlain);
        if (partOne == null || partOne.length == 0) {
            throw new BusinessException("");
        }
        // Returns the raw native output, not Base64 encoded, unlike encryptAsync.
        return partOne;
    }

    /**
     * Imports a PKCS#10 request.
     *
     * @param algLength     algorithm length
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param alias         user certificate identification
     * @param pin           password
     * @param importP10Str  the request to import
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void importP10Async(int algLength, String applicationId, String userId, String deviceId, String alias, String pin, String importP10Str, MessageCallback callback) {
        // pin is not validated; hashConcat receives it as given.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(importP10Str) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("importP10:algorithm length: " + algLength + " not supported");
        }
        String appWithPin = hashConcat(pin, alias);
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);
        // The request text is sent as given, together with the credential and the device id.
        certRequestSender.sendRsaImportP10(algLength, applicationId, userId, deviceId, alias, appWithPin, importP10Str, IMEI,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    // Any response that reaches onObject counts as success.
                    postStringResult(RESULT_OBJECT, "");
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Reads the stored signing certificate of the given user.
     *
     * @param algLength    algorithm length
     * @param userId       user identification
     * @param mainCallback main thread callback
     */
    @SneakyThrows
    public void readSignCert(int algLength, String userId, MessageCallback mainCallback) {
        // Runs synchronously and invokes mainCallback directly.
        if (checkLength(algLength)) {
            // Entries are keyed by userId; the certificate sits under SignCertRSA plus the length,
            // e.g. SignCertRSA2048.
            HashMap signCertAndPriKey = SdkStorageUtils.getSignCertEntries(this.context, userId, "RSA", algLength);
            if (signCertAndPriKey != null) {
                String signCert = (String) signCertAndPriKey.get("SignCertRSA" + algLength);
                if (!signCert.isEmpty()) {
                    mainCallback.onNotice(signCert);
                    return;
                }
            }
            // A missing entry, or an empty certificate, ends in onError with an empty message.
            mainCallback.onError("");
        } else {
            throw new Exception("readSignCert:algorithm length: " + algLength + " not supported");
        }
    }

    /**
     * Requests a certificate.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param pin                    password
     * @param secret                 value passed on to the server
     * @param callback               callback, executed after the command is executed
     */
    @SneakyThrows
    public void genCertAsync(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, String pin, String secret, MessageCallback callback) {
        // secret is required here, unlike in updateRsaCertAsync.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(secret) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("genCert:algorithm length: " + algLength + " not supported");
        }
        String pinWithAlias = hashConcat(pin, userCertIdentification);
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String fixedDeviceID = SdkStorageUtils.getAndroidId(context, userCertIdentification);
        // The pin is sent only as hashConcat; the local key part is not used.
        certRequestSender.sendRsaGenCertUserInfo(applicationId, userId, deviceId, algLength, userCertIdentification, pinWithAlias, fixedDeviceID, secret,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                    String slopeInt = responseHeader.trace;
                    // A non-empty trace is the posted result; otherwise the failure message is
                    // empty.
                    if (slopeInt != null && !slopeInt.isEmpty()) {
                        postStringResult(RESULT_OBJECT, slopeInt);
                    } else {
                        postStringResult(RPT_OBJECT, "");
                    }
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Sends the pin hash to the server and checks that the local key part can be decrypted afterwards.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param alias         user certificate identification
     * @param pin           password
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void signAndSendAsync(String applicationId, String userId, String deviceId, int algLength, String alias, String pin, MessageCallback callback) {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("keyLen with RSA sign only can be 1024 or 2048");
        }
        // Both hashes are needed: one for the server check and one for the local decryption.
        String appWithPin = hashConcat(pin, alias);
        String pinHash = getPinHash(pin, alias);
        if (SdkStorageUtils.isNullOrEmpty(appWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash)) {
            callback.onError("");
            return;
        }
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);
        // Server pin check first. Success also requires that the local part decrypts with pinHash
        // and carries this device's id.
        certRequestSender.sendRsaCheckPin(algLength, applicationId, userId, deviceId, alias, appWithPin, IMEI,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    // A wrong local hash or another device's id gives an empty string and a
                    // failure.
                    String keyTemp = loadKeyPart(alias, pinHash, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (!keyTemp.isEmpty() && keyA != null && keyA.length != 0) {
                        postStringResult(RESULT_OBJECT, "");
                    } else {
                        postStringResult(RPT_OBJECT, "");
                    }
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Builds a PKCS#7 signed data structure over a digest of the message and signs it with the partitioned private key.
     *
     * @param applicationId          application identification
     * @param userId                 user identification
     * @param deviceId               device identification
     * @param algLength              algorithm length
     * @param userCertIdentification user certificate identification
     * @param pin                    password
     * @param message                data to be signed
     * @param certInfo               signer certificate
     * @param mechanism              "", SHA1, SHA224, SHA256, SHA384 or SHA512
     * @param callback               callback, executed after the command is executed
     */
    @SneakyThrows
    public void signPkcs7WithDigestAsync(String applicationId, String userId, String deviceId, int algLength, String userCertIdentification, String pin, byte[] message, String certInfo, String mechanism, MessageCallback callback) throws IOException, CertificateParsingException {
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(userCertIdentification) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null || message == null || message.length == 0 || SdkStorageUtils.isNullOrEmpty(certInfo) || SdkStorageUtils.isNullOrEmpty(mechanism)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("algorithm length NORMAL_ERROR: " + algLength);
        }
        // The empty string is listed, but the empty check on mechanism above runs first.
        if (!("".equals(mechanism) || "SHA1".equals(mechanism) || "SHA224".equals(mechanism) || "SHA256".equals(mechanism) || "SHA384".equals(mechanism) || "SHA512".equals(mechanism))) {
            throw new Exception("signPKCS7_RSA:hashAlg " + mechanism + " not supported");
        }
        X509CertificateObject[] chain = new X509CertificateObject[1];
        ASN1InputStream ais = null;
        try {
            // If decoding or opening the stream throws, ais stays null and onError is called
            // directly.
            ais = new ASN1InputStream(SdkStorageUtils.base64Decode(certInfo));
        } catch (Exception e) {
        }
        if (ais == null) {
            callback.onError("");
            return;
        }
        // Read and parse errors are not caught here and leave the method as exceptions.
        ASN1Sequence sequence = (ASN1Sequence) ais.readObject();
        chain[0] = new X509CertificateObject(org.bouncycastle.asn1.x509.Certificate.getInstance(sequence));
        SmSignedData signedData = null;
        byte[] p7ToSign = null;
        try {
            // Uses the six-argument constructor with false. The bytes to sign come from
            // digestWithKey rather than from signedData.sign().
            signedData = new SmSignedData(null, chain, null, mechanism, new Date(), false);
            signedData.update(message);
            // BusinessModelRSAimpl.digestWithKey over the message with the chosen mechanism
            // supplies the bytes that are padded and signed.
            p7ToSign = new BusinessModelRSAimpl(context, applicationId, deviceId).digestWithKey(message, mechanism);
        } catch (Exception e) {
        }

        if (signedData == null || p7ToSign == null || p7ToSign.length == 0) {
            callback.onError("");
            return;
        }
        // A null or empty padded block goes to onError below.
        byte[] p10WithPKCS1 = SdkStorageUtils.padForRsa(p7ToSign, algLength);

        if (p10WithPKCS1 == null || p10WithPKCS1.length == 0) {
            callback.onError("");
            return;
        }
        String keyId = hashConcat(pin, userCertIdentification);
        String pinWithAlias = getPinHash(pin, userCertIdentification);
        if (SdkStorageUtils.isNullOrEmpty(keyId) || SdkStorageUtils.isNullOrEmpty(pinWithAlias)) {
            callback.onError("");
            return;
        }
        // Effectively final copy of signedData for the callback.
        SmSignedData safeSignedData = signedData;
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String fixedDeviceID = SdkStorageUtils.getAndroidId(context, userCertIdentification);
        certRequestSender.sendRsaSign(applicationId, userId, deviceId, algLength, userCertIdentification, SdkStorageUtils.base64Encode(p10WithPKCS1), keyId, fixedDeviceID,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    String keyTemp = loadKeyPart(userCertIdentification, pinWithAlias, algLength);
                    byte[] keyA = SdkStorageUtils.base64Decode(keyTemp);
                    if (keyTemp.isEmpty() || keyA == null || keyA.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    // The local partial operation runs over the padded digest bytes that were sent
                    // to the server.
                    byte[] partOne = signPartitionRSA(3, keyA, p10WithPKCS1);
                    if (partOne == null || partOne.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    String detail = (response == null) ? null : response.Data.responseInfo.detail;
                    if (detail == null || detail.isEmpty()) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyB = null;
                    try {
                        keyB = SdkStorageUtils.base64Decode(response.Data.responseInfo.detail);
                    } catch (Exception e) {
                    }
                    if (keyB == null) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] keyResult = combinePartitionRSASignature(keyA, keyB, partOne);
                    if (keyResult == null || keyResult.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    byte[] finalResult = new byte[0];
                    try {
                        // unwrap merges the combined signature into the signed data created above;
                        // any exception leaves the empty array in place.
                        finalResult = safeSignedData.unwrap(keyResult);
                    } catch (Exception e) {
                    }
                    if (finalResult == null || finalResult.length == 0) {
                        postStringResult(RPT_OBJECT, "");
                        return;
                    }
                    postStringResult(RESULT_OBJECT, SdkStorageUtils.base64Encode(finalResult));
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Updates the certificate.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param alias         user certificate identification
     * @param pin           password
     * @param certInfoStr   certificate information
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void updateCertAsync(String applicationId, String userId, String deviceId, int algLength, String alias, String pin, String certInfoStr, MessageCallback callback) {
        // certInfoStr is not validated and may be null.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("updateCert:algorithm length: " + algLength + " not supported");
        }

        String appWithPin = hashConcat(pin, alias);
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);
        // The credential, device id and certificate information go to the sender as given.
        certRequestSender.sendRsaUpdateCertSwca(applicationId, userId, deviceId, algLength, alias, appWithPin, IMEI, certInfoStr,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    ResponseEnvelope response = (ResponseEnvelope) obj;
                    ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                    // trace carries the result; an empty or null trace is a failure with an empty
                    // message.
                    String expiry = responseHeader.trace;
                    if (expiry != null && !expiry.isEmpty()) {
                        postStringResult(RESULT_OBJECT, expiry);
                    } else {
                        postStringResult(RPT_OBJECT, "");
                    }
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Asks the server to log out the certificate.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param alias         user certificate identification
     * @param pin           password
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void logoutCertAsync(String applicationId, String userId, String deviceId, int algLength, String alias, String pin, MessageCallback callback) {
        // The pin is required and sent only as hashConcat.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("logoutCert:algorithm length: " + algLength + " not supported");
        }

        String appWithPin = hashConcat(pin, alias);
        CertRequestSender certRequestSender = new CertRequestSender(context);
        String IMEI = SdkStorageUtils.getAndroidId(context, alias);
        // Any response that reaches onObject counts as a successful logout.
        certRequestSender.sendRsaRevokeCertSwca(applicationId, userId, deviceId, algLength, alias, appWithPin, IMEI,
            new ObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    postStringResult(RESULT_OBJECT, "");
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody error) {
                    postStringResult(RPT_OBJECT, error.message);
                }
            });

        attachStringCallback(callback);
    }

    /**
     * Generates a key pair and a certificate.
     *
     * @param applicationId application identification
     * @param userId        user identification
     * @param deviceId      device identification
     * @param algLength     algorithm length
     * @param alias         user certificate identification
     * @param pin           password protecting the local key part
     * @param certInfoStr   certificate information
     * @param callback      callback, executed after the command is executed
     */
    @SneakyThrows
    public void genKeyAndCertAsync(String applicationId, String userId, String deviceId, int algLength, String alias, String pin, String certInfoStr, final MessageCallback callback) {
        // certInfoStr is required here, unlike in generateKeyAsync.
        if (SdkStorageUtils.isNullOrEmpty(applicationId) || SdkStorageUtils.isNullOrEmpty(alias) || SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(certInfoStr) || callback == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!checkLength(algLength)) {
            throw new Exception("genKey&Cert:algorithm length: " + algLength + " not supported");
        }
        // The device id is sent as keyB and stored after the key part.
        String keyB = SdkStorageUtils.getAndroidId(context, alias);

        String fullAppIdWithPin = hashConcat(pin, alias);
        String pinHash2 = getPinHash(pin, alias);

        // An empty hash is reported directly to the callback, without a handler.
        if (SdkStorageUtils.isNullOrEmpty(fullAppIdWithPin) || SdkStorageUtils.isNullOrEmpty(pinHash2)) {
            callback.onError("");
        } else {
            CertRequestSender certRequestSender = new CertRequestSender(context);
            certRequestSender.sendRsaRegistCertUserInfo(applicationId, userId, deviceId, algLength, alias, fullAppIdWithPin, keyB, certInfoStr,
                new ObjectCallback() {
                    @Override
                    public void onObject(Object obj) {
                        ResponseEnvelope response = (ResponseEnvelope) obj;
                        ResponseBody.ResponseInfo responseHeader = response.Data.responseInfo;
                        String expiry = responseHeader.status;
                        String certificate = responseHeader.code;
                        if (expiry == null || expiry.isEmpty() || certificate == null || certificate.isEmpty()) {
                            postStringResult(RPT_OBJECT, "");
                            return;
                        }
                        // status becomes the stored public key and the posted result; code becomes
                        // the encrypted key part.
                        if (createCertificateAndCheckKey(alias, pinHash2, certificate, keyB, expiry, algLength)) {
                            postStringResult(RESULT_OBJECT, expiry);
                        } else {
                            postStringResult(RPT_OBJECT, "");
                        }
                    }

                    @Override
                    public void onRecord(SignedEnvelope.EnvelopeBody error) {
                        postStringResult(RPT_OBJECT, error.message);
                    }
                });

            attachStringCallback(callback);
        }
    }

    /**
     * Delivers CredentialInfo results on the Looper of the thread that created it: 110 to
     * onAccepted, 111 to onRejected. Other codes are ignored.
     */
    private static class CallbackHandler_CredentialInfo extends Handler {

        private final WeakReference<Context> weakContext;

        private final ResultCallback whenFinished;

        CallbackHandler_CredentialInfo(Context context, ResultCallback finishedHandler) {
            this.weakContext = new WeakReference<>(context);
            this.whenFinished = finishedHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            // If the context has been collected, the message is dropped and the callback is never
            // called.
            Context context = this.weakContext.get();
            if (context != null) {
                switch (msg.what) {
                    case 110:
                        this.whenFinished.onAccepted((CredentialInfo) msg.obj);
                        break;
                    case 111:
                        this.whenFinished.onRejected((CredentialInfo) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Delivers string results: 110 to onNotice, 111 to onError, both with msg.obj as the text.
     */
    private static class CallbackHandler_InfoMsg extends Handler {

        private final WeakReference<Context> weakContext;

        private final MessageCallback whenFinished;

        CallbackHandler_InfoMsg(Context context, MessageCallback finishedHandler) {
            this.weakContext = new WeakReference<>(context);
            this.whenFinished = finishedHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected context drops the message silently.
            Context activity = this.weakContext.get();
            if (activity != null) {
                switch (msg.what) {
                    case 110:
                        this.whenFinished.onNotice((String) msg.obj);
                        break;
                    case 111:
                        this.whenFinished.onError((String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Delivers list results: 110 with the collected map, and 111 with an index and message.
     */
    private static class CallbackHandler_HashMap extends Handler {

        private final WeakReference<Context> weakContext;

        private final MapCallback whenFinished;

        CallbackHandler_HashMap(Context context, MapCallback finishedHandler) {
            this.weakContext = new WeakReference<>(context);
            this.whenFinished = finishedHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            Context activity = this.weakContext.get();
            if (activity != null) {

                switch (msg.what) {
                    case 110:
                        HashMap<String, String> map = null;
                        try {
                            // A non-HashMap object makes the cast throw and leaves map null. A
                            // null object ends up in the same place and is reported as code 0 with
                            // an empty message.
                            map = (HashMap<String, String>) msg.obj;
                        } catch (Exception e) {
                        }
                        if (map == null) {
                            this.whenFinished.onCodeMessage(0, "");
                            return;
                        }
                        this.whenFinished.onMapResult(map);
                        break;
                    case 111:
                        // arg1 carries the list index set by postMapError.
                        this.whenFinished.onCodeMessage(msg.arg1, (String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Delivers per-index results: 110 to onStatus and 111 to onFailure, each with arg1 as the
     * index.
     */
    private static class CallbackHandler_CodeMsg extends Handler {

        private final WeakReference<Context> weakContext;

        private final CodeCallback whenFinished;

        CallbackHandler_CodeMsg(Context context, CodeCallback finishedHandler) {
            this.weakContext = new WeakReference<>(context);
            this.whenFinished = finishedHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected context drops the message silently, like the other handlers.
            Context activity = this.weakContext.get();
            if (activity != null) {
                switch (msg.what) {
                    case 110:
                        this.whenFinished.onStatus(msg.arg1, (String) msg.obj);
                        break;
                    case 111:
                        this.whenFinished.onFailure(msg.arg1, (String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
