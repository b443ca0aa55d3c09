package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ResponseData;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.postinfo.service.cert.CertServiceImpl;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.network.ApiClient;
import smcrypto.pki.pkcs7.cert.SignedDataParser;
import smcrypto.pki.pkcs7.cert.Sm2PublicKey;
import smcrypto.pki.pkcs7.cert.SmCertificate;
import smcrypto.pki.pkcs7.sign.CertGenerator;

public class RequestMethodSM2 {
    Context context;
    private CallbackHandler requestHandler = null;
    private MapHandler responseHandler = null;
    private CodeHandler codeHandler = null;
    private Map<String, String> headers = null;

    /**
     * Signs the message as SM2 signed data together with the server; the result
     * is reported through the callback.
     *
     * @param keyAlias   alias of the key
     * @param userPin    user PIN
     * @param strMessage data to sign
     * @param certSn     base64 encoded signing certificate
     * @param hashAlg    hash algorithm
     * @param callback   receives the base64 encoded signed data or an error
     */
    public void signMessage(String appId, String tenantId, String uri, String keyAlias,
                            final String userPin, final byte[] strMessage, final String certSn, final String hashAlg, MessageCallback callback) throws IOException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias)
                    || SdkStorageUtils.isNullOrEmpty(userPin) || callback == null
                    || null == strMessage || 0 == strMessage.length
                    || SdkStorageUtils.isNullOrEmpty(certSn) || SdkStorageUtils.isNullOrEmpty(hashAlg)) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            if (!hashAlg.equals("")) {
                throw new Exception("signPKCS7_SM2:hashAlg " + hashAlg + " not supported");
            }

            final String base64Cert = certSn;
            final String errMsg;
            SmCertificate smSignCert = SmCertificate.parse(SdkStorageUtils.base64Decode(base64Cert));
            final X509Certificate certChain[] = new X509Certificate[1];
            certChain[0] = smSignCert;
            byte[] KeyPairs = clientBusinessData();
            if (KeyPairs == null || KeyPairs.length == 0) {
                errMsg = "";
                callback.onError(errMsg);
                return;
            }
            EccKeyPair eccKeyPair = null;
            try {
                eccKeyPair = new EccKeyPair(KeyPairs);
            } catch (Exception e) {
            }
            if (eccKeyPair == null || eccKeyPair.getPublicKey().getBytes() == null
                    || eccKeyPair.getPublicKey().getBytes().length == 0
                    || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0) {
                errMsg = "";
                callback.onError(errMsg);
                return;
            }
            final byte[] clientPrivateKey = eccKeyPair.getPrivateKey();
            final String strClientPublicKey = SdkStorageUtils.base64Encode(eccKeyPair.getPublicKey().getBytes());
            byte[] encEccSign = null;
            CertGenerator gen = null;
            try {
                gen = new CertGenerator(null, certChain, null, hashAlg, new Date(), false);
                gen.update(strMessage);
                final byte[] mhash = ((Sm2PublicKey) (smSignCert.getPublicKey())).getEncodedKey();

                BusinessModelSM2impl businessModelSM2impl = new BusinessModelSM2impl(context, appId, uri);
                encEccSign = businessModelSM2impl.encryptSign(mhash, strMessage);
            } catch (Exception e) {
            }
            if (gen == null || encEccSign == null || encEccSign.length == 0) {
                errMsg = "";
                callback.onError(errMsg);
                return;
            }
            final String encryptUserPin = encryptWithPin(userPin, keyAlias);
            final String encryptUserPinSignCert = encryptUserData(userPin, keyAlias);
            if (SdkStorageUtils.isNullOrEmpty(encryptUserPin) || SdkStorageUtils.isNullOrEmpty(encryptUserPinSignCert)) {
                errMsg = "";
                callback.onError(errMsg);
                return;
            }
            final CertGenerator finalGen = gen;
            final String strABC[] = new String[3];
            CertRequestSender certRequestSender = new CertRequestSender(context);
            certRequestSender.sendSm2Sign(appId, tenantId, uri, keyAlias, SdkStorageUtils.base64Encode(encEccSign), encryptUserPin, strClientPublicKey, SdkStorageUtils.getAndroidId(context, keyAlias), new ObjectCallback() {
                @Override
                public void onObject(Object encSignValue) {
                    String strEncrypt = lookupSignature(keyAlias, encryptUserPinSignCert);
                    final byte[] bstrEncrypt = SdkStorageUtils.base64Decode(strEncrypt);
                    if (SdkStorageUtils.isNullOrEmpty(strEncrypt) || bstrEncrypt == null || bstrEncrypt.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    ReplyEnvelope replyEnvelope = (ReplyEnvelope) encSignValue;
                    ResponseData.ResponseInfo responseInfo = replyEnvelope.Data.responseInfo;
                    strABC[0] = responseInfo.partA;
                    strABC[1] = responseInfo.partB;
                    strABC[2] = responseInfo.partC;
                    if (strABC[0] == null || strABC[1] == null || strABC[2] == null || strABC[0].isEmpty()
                            || strABC[1].isEmpty() || strABC[2].isEmpty()) {
                        sendStringMessage(101, "");
                        return;
                    }
                    final byte[] A = SdkStorageUtils.base64Decode(strABC[0]);
                    final byte[] B = SdkStorageUtils.base64Decode(strABC[1]);
                    final byte[] C = SdkStorageUtils.base64Decode(strABC[2]);
                    if (A == null || A.length == 0 || B == null || B.length == 0 || C == null || C.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    byte[] signedData = unwrapKeyed(bstrEncrypt, clientPrivateKey, A, B, C);
                    if (signedData == null || signedData.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    byte[] content = new byte[0];
                    try {
                        content = finalGen.encode(SignedDataParser.parse(signedData).getContent());
                    } catch (Exception e) {

                    }

                    if (content == null || content.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    sendStringMessage(100, SdkStorageUtils.base64Encode(content));
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                    sendStringMessage(101, envelopeBody.message);
                }
            });
            setStringCallback(callback);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Decrypts SM2 encrypted data together with the server; the plain data is
     * reported base64 encoded through the callback.
     *
     * @param keyAlias    alias of the key
     * @param userPin     user PIN
     * @param encryptData encrypted data, at least 97 bytes
     * @param callback    receives the result or an error
     */
    public void decryptData(String appId, String tenantId, String uri, final String keyAlias, final String userPin, final byte[] encryptData, MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias)
                    || callback == null || null == encryptData || 0 == encryptData.length) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            if (encryptData.length < 97) {
                throw new Exception("data with SM2decrypt can be 97 or longer");
            }

            String key = encryptWithPin(userPin, keyAlias);
            String encKeyStorePin = encryptUserData(userPin, keyAlias);

            if (SdkStorageUtils.isNullOrEmpty(key) | SdkStorageUtils.isNullOrEmpty(encKeyStorePin)) {
                String errorMsg = "";
                callback.onError(errorMsg);
                return;
            }

            String strEncryptKeyValue = lookupSignature(keyAlias, encKeyStorePin);

            if (strEncryptKeyValue.isEmpty()) {
                String errorMsg = "";
                callback.onError(errorMsg);
                return;
            }

            byte[] tempEncryptKeyValue = SdkStorageUtils.base64Decode(strEncryptKeyValue);
            byte[] decryptValue = clientDecrypt(tempEncryptKeyValue, encryptData);
            if (decryptValue == null || decryptValue.length == 0) {
                String errorMsg = "";
                callback.onError(errorMsg);
                return;
            }

            String send3DESValue = SdkStorageUtils.base64Encode(decryptValue);

            CertRequestSender certRequestSender = new CertRequestSender(context);
            certRequestSender.sendSm2Decrypt(appId, tenantId, uri, keyAlias, key, send3DESValue, SdkStorageUtils.getAndroidId(context, keyAlias), new ObjectCallback() {
                @Override
                public void onObject(Object replyEnvelope) {
                    ReplyEnvelope replyEnvelopeRet = (ReplyEnvelope) replyEnvelope;
                    ResponseData.ResponseInfo responseInfo = replyEnvelopeRet.Data.responseInfo;
                    String responseValue = responseInfo.cipherText;
                    byte[] rawData = null;
                    if (responseValue == null || responseValue.isEmpty()
                            || (rawData = SdkStorageUtils.base64Decode(responseValue)) == null || rawData.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    byte[] originData = combineDecrypt(rawData, encryptData);
                    if (originData == null || originData.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    sendStringMessage(100, SdkStorageUtils.base64Encode(originData));
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                    sendStringMessage(101, envelopeBody.message);
                }
            });
            setStringCallback(callback);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Reports through the callback whether the local key store holds the entry
     * for the key alias and value.
     *
     * @param callback
     */
    public void checkKeyEntry(String keyAlias, String value, MessageCallback callback) {
        if (SdkStorageUtils.containsKeyEntry(context, keyAlias, value, "", 256)) {
            callback.onNotice("");
        } else {
            callback.onError("");
        }
    }

    /**
     * Reports the stored SM2 signing certificate of the key alias through the callback.
     *
     * @param callback
     */

    public void getSignCert(String certSn, MessageCallback callback) {
        HashMap<String, String> ret = SdkStorageUtils.getSignCertEntries(context, certSn, "", 256);
        if (ret != null && !ret.get("SignCertSM2256").isEmpty()) {
            callback.onNotice(ret.get("SignCertSM2256"));
        } else {
            callback.onError("");
        }
    }

    /**
     * Checks the stored key against the server, changes the user PIN there and
     * verifies the local key value with the new PIN.
     *
     * @param keyAlias   alias of the key
     * @param oldUserPin current user PIN
     * @param newUserPin new user PIN
     * @return true when the verification succeeds
     */

    public boolean verifySignature(String appId, String tenantId, String uri, final String keyAlias, final String oldUserPin, final String newUserPin)
            throws BusinessException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId)
                    || SdkStorageUtils.isNullOrEmpty(keyAlias) || SdkStorageUtils.isNullOrEmpty(oldUserPin)
                    || SdkStorageUtils.isNullOrEmpty(newUserPin)) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            HashMap<String, String> certificateInfo = SdkStorageUtils.getPubKeyEntries(context, keyAlias, "", 256);
            String signCert = null;
            if (certificateInfo != null) {
                signCert = certificateInfo.get("");
            }
            if (SdkStorageUtils.isNullOrEmpty(signCert)) {
                throw new BusinessException("");
            }
            CertServiceImpl certService = new CertServiceImpl(context, appId, uri);
            certService.setExtraParams(headers);
            if (!signCert.equals(certService.getKeyInfo(keyAlias, 256, "").info.name)) {
                throw new BusinessException("");
            }
            if (!SdkStorageUtils.hasKeyFiles(context, keyAlias, "", 256)) {
                throw new BusinessException("");
            }
            String key = encryptWithPin(oldUserPin, keyAlias);
            ApiClient apiClient = new ApiClient(context);
            apiClient.checkPinSm2(appId, tenantId, uri, keyAlias, key, SdkStorageUtils.getAndroidId(context, keyAlias));

            String pin = encryptUserData(oldUserPin, keyAlias);
            String strEncryptKeyValue = lookupSignature(keyAlias, pin);
            if (strEncryptKeyValue.isEmpty() || SdkStorageUtils.base64Decode(strEncryptKeyValue) == null) {
                throw new BusinessException("");
            }

            // change the user PIN on the server
            String newPin = encryptWithPin(newUserPin, keyAlias);
            new ApiClient(context).changePinSm2(appId, tenantId, uri, keyAlias, key, newPin, SdkStorageUtils.getAndroidId(context, keyAlias));

            String pinHash = encryptUserData(newUserPin, keyAlias);
            boolean isValidate = checkCertificate(keyAlias, pinHash, strEncryptKeyValue, SdkStorageUtils.getAndroidId(context, keyAlias));
            if (!isValidate) {
                throw new BusinessException("");
            }
            return isValidate;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Decrypts SM2 encrypted data together with the server and returns the plain data.
     *
     * @param keyAlias    alias of the key
     * @param userPin     user PIN
     * @param encryptData encrypted data, at least 97 bytes
     * @return the plain data
     * @throws BusinessException
     */
    public byte[] decryptAndFetch(String appId, String tenantId, String uri, final String keyAlias, final String userPin, final byte[] encryptData) throws BusinessException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias)
                    || null == encryptData || 0 == encryptData.length) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            if (encryptData.length < 97) {
                throw new Exception("data with SM2decrypt can be 97 or longer");
            }

            String key = encryptWithPin(userPin, keyAlias);
            String pin = encryptUserData(userPin, keyAlias);
            if (SdkStorageUtils.isNullOrEmpty(key) | SdkStorageUtils.isNullOrEmpty(pin)) {
                throw new BusinessException("");
            }
            String strEncryptKeyValue = lookupSignature(keyAlias, pin);
            if (strEncryptKeyValue.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] tempEncryptKeyValue = SdkStorageUtils.base64Decode(strEncryptKeyValue);
            byte[] sendValue = clientDecrypt(tempEncryptKeyValue, encryptData);
            if (sendValue == null || sendValue.length == 0) {
                throw new BusinessException("");
            }
            String send3DESValue = SdkStorageUtils.base64Encode(sendValue);
            ApiClient apiClient = new ApiClient(context);
            ReplyEnvelope replyEnvelope = apiClient.decryptDataSm2(appId, tenantId, uri, keyAlias, key, send3DESValue, SdkStorageUtils.getAndroidId(context, keyAlias));
            ReplyEnvelope replyEnvelopeRet = replyEnvelope;
            ResponseData.ResponseInfo responseInfo = replyEnvelopeRet.Data.responseInfo;
            String responseValue = responseInfo.cipherText;
            byte[] rawData = null;
            if (responseValue == null || responseValue.isEmpty()
                    || (rawData = SdkStorageUtils.base64Decode(responseValue)) == null || rawData.length == 0) {
                throw new BusinessException("");
            }
            byte[] originData = combineDecrypt(rawData, encryptData);
            if (originData == null || originData.length == 0) {
                throw new BusinessException("");
            }
            return originData;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    /**
     * Requests the certificate information for the key alias; the result is
     * reported through the callback.
     *
     * @param keyAlias       alias of the key
     * @param currentUserPin current user PIN
     * @param savedUserPin   saved user PIN
     * @param callback       receives the result or an error
     */
    public void requestCert(String appId, String tenantId, String uri, @NonNull final String keyAlias,
                            @NonNull final String currentUserPin, @NonNull final String savedUserPin, @NonNull MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias) || callback == null
                    || SdkStorageUtils.isNullOrEmpty(currentUserPin) || SdkStorageUtils.isNullOrEmpty(savedUserPin)) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            final HashMap<String, String> certificateInfo = SdkStorageUtils.getPubKeyEntries(context, keyAlias, "", 256);
            String signCert = null;
            if (certificateInfo != null) {
                signCert = certificateInfo.get("");
            }

            final String signCertSn = signCert;
            if (SdkStorageUtils.isNullOrEmpty(signCertSn)) {
                callback.onError("");
            } else {
                PostModelimpl postModelimpl = new PostModelimpl(context, appId, uri);
                postModelimpl.setHeaders(headers);

                postModelimpl.getCertInfo(keyAlias, 256, "", new Sm2InfoCallback(this, signCertSn, keyAlias, currentUserPin, appId, tenantId, uri, savedUserPin));
                setStringCallback(callback);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Sends the encrypted user PIN of the key alias to the server and reports
     * whether the local key value can be looked up.
     *
     * @param keyAlias alias of the key
     * @param userPin  user PIN
     * @param callback receives the result or an error
     */
    public void sendSignedRequest(String appId, String tenantId, String uri, final String keyAlias, final String userPin, MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias)
                    || SdkStorageUtils.isNullOrEmpty(userPin) || callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            final String encryptUserPin = encryptWithPin(userPin, keyAlias);
            final String encryptUserPinSignCert = encryptUserData(userPin, keyAlias);
            if (SdkStorageUtils.isNullOrEmpty(encryptUserPin) || SdkStorageUtils.isNullOrEmpty(encryptUserPinSignCert)) {
                String errMsg = "";
                callback.onError(errMsg);
                return;
            }
            CertRequestSender certRequestSender = new CertRequestSender(context);
            certRequestSender.sendSm2Cert(appId, tenantId, uri, keyAlias, encryptUserPin, SdkStorageUtils.getAndroidId(context, keyAlias), new ObjectCallback() {
                @Override
                public void onObject(Object o) {
                    String strEncrypt = lookupSignature(keyAlias, encryptUserPinSignCert);
                    final byte[] bstrEncrypt = SdkStorageUtils.base64Decode(strEncrypt);
                    if (SdkStorageUtils.isNullOrEmpty(strEncrypt) || bstrEncrypt == null || bstrEncrypt.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    sendStringMessage(100, "");
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                    sendStringMessage(101, envelopeBody.message);
                }
            });
            setStringCallback(callback);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
}
