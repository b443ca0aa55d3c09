package quatetix.saas.mobileshield.sdk.business.utils;

import a.c.a.i.aa;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.business.callback.ListCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MapCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;
import quatetix.saas.mobileshield.sdk.business.model.reply.ErrorReply;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ResponseData;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.network.ApiClient;

public class RequestMethodSM2 {
    private CallbackHandler requestHandler = null;
    private MapHandler responseHandler = null;
    private KeyState lastState = null;
    private CodeHandler codeHandler = null;
    private Map<String, String> jwtHeaders = null;
    Context context;

    public String requestSignature(String url, String appTag, String deviceId, String version, String userName, String pin)
            throws BusinessException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(userName) || SdkStorageUtils.isNullOrEmpty(pin)) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            /**step 1: 获取密钥对 */
            byte[] keyPair_Bytes = clientRegisterData();
            if (keyPair_Bytes == null || keyPair_Bytes.length == 0) {
                throw new BusinessException("");
            }
            EccKeyPair keypair = null;
            try {
                keypair = new EccKeyPair(keyPair_Bytes);
            } catch (Exception e) {
            }
            if (keypair == null || keypair.getPrivateKey() == null || keypair.getPrivateKey().length == 0 ||
                    keypair.getPublicKey().toBytes() == null || keypair.getPublicKey().toBytes().length == 0) {
                throw new BusinessException("");
            }
            String str_prikey = SdkStorageUtils.base64Encode(keypair.getPrivateKey());
            String str_pubkey = SdkStorageUtils.base64Encode(keypair.getPublicKey().toBytes());

            /**1.2 pin 编码 */
            String HashInfo = SdkStorageUtils.getAndroidId(context, userName);
            String str_pin = encryptWithPin(pin, userName);
            String enc_pin_str = encryptUserData(pin, userName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                throw new BusinessException("");
            }
            /**step 2: 上报用户公钥数据，获取预签名 */
            String preSignature = new ApiClient(context)
                    .registerDeviceSm2(url, appTag, deviceId, version, userName, str_pin, str_pubkey, HashInfo)
                    .Data.responseInfo.signature;
            if (preSignature == null || preSignature.isEmpty()) {
                throw new BusinessException("");
            }
            if (!checkCertAndSignature(userName, enc_pin_str, str_prikey, HashInfo, preSignature)) {
                throw new BusinessException("");
            }
            return preSignature;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String requestCertificate(String url, String appTag, String deviceId, String medthodName, String userName, String pin, String algName)
            throws BusinessException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(userName) || SdkStorageUtils.isNullOrEmpty(deviceId) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(medthodName) ||
                    SdkStorageUtils.isNullOrEmpty(algName)) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            /**1.1 判断算法是否支持*/
            if (!"".equals(algName)) {
                throw new Exception("" + algName + " not supported");
            }
            HashMap<String, String> pubKeyEntries = SdkStorageUtils.getPubKeyEntries(this.context, userName, "", 256);
            String tcert = null;
            String cert = pubKeyEntries != null ? pubKeyEntries.get("") : null;
            if (cert == null || cert.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] certbytes = SdkStorageUtils.base64Decode(cert);
            if (certbytes == null) {
                throw new BusinessException("");
            }
            a.d.a.d.d_2 publicKey = a.d.a.d.d_2.b(certbytes);
            a.d.a.a.b_2 certRequest = null;
            try {
                certRequest = a.d.a.a.b_2.a(medthodName, algName, publicKey);
            } catch (IOException | IllegalArgumentException e) {
            }
            if (certRequest == null) {
                throw new BusinessException("");
            }

            /**step 1: 生成证书请求数据 */
            byte[] plaintext = null;
            try {
                plaintext = certRequest.a();
            } catch (IOException e) {
            }
            if (plaintext == null) {
                throw new Exception("getCSR_SM2:plaintext is Null");
            }
            if (plaintext.length != 32) {
                throw new Exception("wrong plaintext length: " + plaintext.length);
            }
            String str_plaintext = SdkStorageUtils.base64Encode(plaintext);

            /**1.1 获取用户业务密钥对 */
            byte[] keyPair_Bytes = clientBusinessData();
            if (keyPair_Bytes == null || keyPair_Bytes.length == 0) {
                throw new BusinessException("");
            }
            EccKeyPair keys = null;
            try {
                keys = new EccKeyPair(keyPair_Bytes);
            } catch (Exception e) {
            }
            if (keys == null || keys.getPublicKey().toBytes() == null || keys.getPublicKey().toBytes().length == 0 ||
                    keys.getPrivateKey() == null || keys.getPrivateKey().length == 0) {
                throw new BusinessException("");
            }
            byte[] private_key = keys.getPrivateKey();
            String str_businessKey = SdkStorageUtils.base64Encode(keys.getPublicKey().toBytes());

            /**1.2 pin 编码 */
            String str_pin = encryptWithPin(pin, userName);
            String enc_pin_str = encryptUserData(pin, userName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                throw new BusinessException("");
            }

            ReplyEnvelope reply = new ApiClient(context)
                    .signSm2(url, appTag, deviceId, userName, str_plaintext, str_pin, str_businessKey,
                            SdkStorageUtils.getAndroidId(context, userName));
            //获取并将数据解密
            String sign_str = lookupSignature(userName, enc_pin_str);
            byte[] encsign_bytes = SdkStorageUtils.base64Decode(sign_str);
            if (SdkStorageUtils.isNullOrEmpty(sign_str) || encsign_bytes == null || encsign_bytes.length == 0) {
                throw new BusinessException("");
            }

            ResponseData.ResponseInfo responseInfo = reply.Data.responseInfo;
            String cipher = responseInfo.cipher;
            String ksenc = responseInfo.encryptedKey;
            String ivc = responseInfo.iv;
            if (cipher == null || ksenc == null || ivc == null || cipher.isEmpty() || ksenc.isEmpty() || ivc.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] cipher_bytes = SdkStorageUtils.base64Decode(cipher);
            byte[] ksenc_bytes = SdkStorageUtils.base64Decode(ksenc);
            byte[] iv_bytes = SdkStorageUtils.base64Decode(ivc);
            if (cipher_bytes == null || cipher_bytes.length == 0 || ksenc_bytes == null || ksenc_bytes.length == 0 || iv_bytes == null || iv_bytes.length == 0) {
                throw new BusinessException("");
            }
            byte[] data_bytes = unwrapSecret(encsign_bytes, private_key, cipher_bytes, ksenc_bytes, iv_bytes);
            if (data_bytes == null || data_bytes.length == 0) {
                throw new BusinessException("");
            }
            certRequest.b(a.d.a.d.f.b(data_bytes).e());

            try {
                tcert = SdkStorageUtils.base64Encode(certRequest.d());
            } catch (Exception e) {
            }
            if (SdkStorageUtils.isNullOrEmpty(tcert)) {
                throw new BusinessException("");
            }
            return tcert;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String signDigest(String url, String appTag, String deviceId, String medthodName, String userName, byte[] hash)
            throws BusinessException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(medthodName) || SdkStorageUtils.isNullOrEmpty(userName) ||
                    hash == null || hash.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            /**1.1 plaintext 校验 */
            if (hash.length != 32) {
                throw new Exception("wrong plaintext length: " + hash.length);
            }
            String str_hashed = SdkStorageUtils.base64Encode(hash);
            /**1.2 获取用户业务密钥对 */
            byte[] keyPair_Bytes = clientBusinessData();
            if (keyPair_Bytes == null || keyPair_Bytes.length == 0) {
                throw new BusinessException("");
            }
            EccKeyPair keys = null;
            try {
                keys = new EccKeyPair(keyPair_Bytes);
            } catch (Exception e) {
            }
            if (keys == null || keys.getPublicKey().toBytes() == null || keys.getPublicKey().toBytes().length == 0 ||
                    keys.getPrivateKey() == null || keys.getPrivateKey().length == 0) {
                throw new BusinessException("");
            }
            byte[] private_key = keys.getPrivateKey();
            String str_businessKey = SdkStorageUtils.base64Encode(keys.getPublicKey().toBytes());

            /**1.3 pin 编码 */
            String str_pin = encryptWithPin(userName, medthodName);
            String enc_pin_str = encryptUserData(userName, medthodName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                throw new BusinessException("");
            }

            ReplyEnvelope reply = new ApiClient(context)
                    .signSm2(url, appTag, deviceId, medthodName, str_hashed, str_pin, str_businessKey,
                            SdkStorageUtils.getAndroidId(context, medthodName));
            //获取并将数据解密
            String enc_signature = lookupSignature(medthodName, enc_pin_str);
            byte[] encsign_bytes = SdkStorageUtils.base64Decode(enc_signature);
            if (SdkStorageUtils.isNullOrEmpty(enc_signature) || encsign_bytes == null || encsign_bytes.length == 0) {
                throw new BusinessException("");
            }

            ResponseData.ResponseInfo responseInfo = reply.Data.responseInfo;
            String ss = responseInfo.cipher;
            String ss0 = responseInfo.encryptedKey;
            String ss1 = responseInfo.iv;
            if (ss == null || ss0 == null || ss1 == null || ss.isEmpty() || ss0.isEmpty() || ss1.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] cipher_bytes = SdkStorageUtils.base64Decode(ss);
            byte[] ksenc_bytes = SdkStorageUtils.base64Decode(ss0);
            byte[] iv_bytes = SdkStorageUtils.base64Decode(ss1);
            if (cipher_bytes == null || cipher_bytes.length == 0 || ksenc_bytes == null || ksenc_bytes.length == 0 || iv_bytes == null || iv_bytes.length == 0) {
                throw new BusinessException("");
            }
            byte[] data_bytes = unwrapSecret(encsign_bytes, private_key, cipher_bytes, ksenc_bytes, iv_bytes);
            if (data_bytes == null || data_bytes.length == 0) {
                throw new BusinessException("");
            }
            return SdkStorageUtils.base64Encode(data_bytes);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * 设置额外参数
     *
     * @param headers 需要设置的额外参数
     * @return 当前实例
     */
    public RequestMethodSM2 setExtraParams(Map<String, String> headers) {
        this.jwtHeaders = headers;
        return this;
    }

    public void requestCertificateAsync(String url, String appTag, String deviceId, String medthodName, String userName, String pin, String algName,
            MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(userName) || SdkStorageUtils.isNullOrEmpty(deviceId) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || callback == null ||
                    SdkStorageUtils.isNullOrEmpty(medthodName) || SdkStorageUtils.isNullOrEmpty(algName)) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            /**1.1 判断算法是否支持*/
            if (!"".equals(algName)) {
                throw new Exception("" + algName + " not supported");
            }
            HashMap<String, String> pubKeyEntries = SdkStorageUtils.getPubKeyEntries(this.context, userName, "", 256);
            String cert = pubKeyEntries != null ? pubKeyEntries.get("") : null;
            if (cert == null || cert.isEmpty()) {
                callback.onError("");
                return;
            }
            byte[] certbytes = SdkStorageUtils.base64Decode(cert);
            if (certbytes == null) {
                callback.onError("");
                return;
            }
            a.d.a.d.d_2 publicKey = a.d.a.d.d_2.b(certbytes);
            a.d.a.a.b_2 certRequest;
            try {
                certRequest = a.d.a.a.b_2.a(new aa(medthodName), algName, publicKey);
            } catch (IOException | IllegalArgumentException e) {
                System.out.println(e);
                certRequest = null;
            }
            if (certRequest == null) {
                callback.onError("");
                return;
            }

            /**step 1: 生成证书请求数据 */
            byte[] plaintext = null;
            try {
                plaintext = certRequest.a();
            } catch (IOException e) {
            }
            if (plaintext == null) {
                throw new Exception("getCSR_SM2:plaintext is Null");
            }
            if (plaintext.length != 32) {
                throw new Exception("wrong plaintext length: " + plaintext.length);
            }
            final String str_plaintext = SdkStorageUtils.base64Encode(plaintext);

            /**1.1 获取用户业务密钥对 */
            final byte[] keyPair_Bytes = clientBusinessData();
            if (keyPair_Bytes == null || keyPair_Bytes.length == 0) {
                callback.onError("");
                return;
            }
            EccKeyPair keys = null;
            try {
                keys = new EccKeyPair(keyPair_Bytes);
            } catch (Exception e) {
            }
            if (keys == null || keys.getPublicKey().toBytes() == null || keys.getPublicKey().toBytes().length == 0 ||
                    keys.getPrivateKey() == null || keys.getPrivateKey().length == 0) {
                callback.onError("");
                return;
            }
            final byte[] private_key = keys.getPrivateKey();
            final String str_businessKey = SdkStorageUtils.base64Encode(keys.getPublicKey().toBytes());

            /**1.2 pin 编码 */
            final String str_pin = encryptWithPin(pin, userName);
            final String enc_pin_str = encryptUserData(pin, userName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                callback.onError("");
                return;
            }

            final a.d.a.a.b_2 csr = certRequest;
            new CertRequestSender(context).signSm2(url, appTag, deviceId, userName, str_plaintext, str_pin, str_businessKey,
                    SdkStorageUtils.getAndroidId(context, userName),
                    (Object) new ObjectCallback() {
                        @Override
                        public void onObject(Object t) {
                            // 100 表示成功，101 表示失败
                            String enc_signature = lookupSignature(userName, enc_pin_str);
                            byte[] encsign_bytes = SdkStorageUtils.base64Decode(enc_signature);
                            if (SdkStorageUtils.isNullOrEmpty(enc_signature) || encsign_bytes == null || encsign_bytes.length == 0) {
                                sendStringMessage(101, "");
                                return;
                            }
                            ResponseData.ResponseInfo responseInfo = ((ReplyEnvelope) t).Data.responseInfo;
                            String ss = responseInfo.cipher;
                            String ss0 = responseInfo.encryptedKey;
                            String ss1 = responseInfo.iv;
                            if (ss == null || ss0 == null || ss1 == null || ss.isEmpty() || ss0.isEmpty() || ss1.isEmpty()) {
                                sendStringMessage(101, "");
                                return;
                            }
                            byte[] cipher_bytes = SdkStorageUtils.base64Decode(ss);
                            byte[] ksenc_bytes = SdkStorageUtils.base64Decode(ss0);
                            byte[] iv_bytes = SdkStorageUtils.base64Decode(ss1);
                            if (cipher_bytes == null || cipher_bytes.length == 0 || ksenc_bytes == null || ksenc_bytes.length == 0 || iv_bytes == null || iv_bytes.length == 0) {
                                sendStringMessage(101, "");
                                return;
                            }
                            byte[] data_bytes = unwrapSecret(encsign_bytes, private_key, cipher_bytes, ksenc_bytes, iv_bytes);
                            if (data_bytes == null || data_bytes.length == 0) {
                                sendStringMessage(101, "");
                                return;
                            }

                            csr.b(a.d.a.d.f.b(data_bytes).e());

                            String tcert = null;
                            try {
                                tcert = SdkStorageUtils.base64Encode(csr.d());
                            } catch (Exception e) {
                            }
                            if (SdkStorageUtils.isNullOrEmpty(tcert)) {
                                sendStringMessage(101, "");
                                return;
                            }
                            sendStringMessage(100, tcert);
                        }

                        @Override
                        public void onRecord(ErrorReply.EnvelopeBody body) {
                            sendStringMessage(101, body.message);
                        }
                    });
            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void requestSignatureAsync(String url, String appTag, String deviceId, String version, String userName, String pin,
            MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(userName) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            /**step 1: 获取密钥对 */
            byte[] keyPair_Bytes = clientRegisterData();
            if (keyPair_Bytes == null || keyPair_Bytes.length == 0) {
                callback.onError("");
                return;
            }
            EccKeyPair keypair = null;
            try {
                keypair = new EccKeyPair(keyPair_Bytes);
            } catch (Exception e) {
            }
            if (keypair == null || keypair.getPrivateKey() == null || keypair.getPrivateKey().length == 0 ||
                    keypair.getPublicKey().toBytes() == null || keypair.getPublicKey().toBytes().length == 0) {
                callback.onError("");
                return;
            }
            final String str_prikey = SdkStorageUtils.base64Encode(keypair.getPrivateKey());
            String str_pubkey = SdkStorageUtils.base64Encode(keypair.getPublicKey().toBytes());

            /**1.2 pin 编码 */
            final String HashInfo = SdkStorageUtils.getAndroidId(context, userName);
            String str_pin = encryptWithPin(pin, userName);
            final String enc_pin_str = encryptUserData(pin, userName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                callback.onError("");
                return;
            }

            /**step 2: 上报用户公钥数据，获取预签名 */
            new CertRequestSender(context).registerDeviceSm2(url, appTag, deviceId, version, userName, str_pin,
                    str_pubkey, HashInfo, (Object) new ObjectCallback() {
                        @Override
                        public void onObject(Object t) {
                            String preSignature = ((ReplyEnvelope) t).Data.responseInfo.signature;
                            if (preSignature == null || preSignature.isEmpty()) {
                                sendStringMessage(101, "");
                                return;
                            }
                            if (checkCertAndSignature(userName, enc_pin_str, str_prikey, HashInfo, preSignature)) {
                                sendStringMessage(100, preSignature);
                            } else {
                                sendStringMessage(101, "");
                            }
                        }

                        @Override
                        public void onRecord(ErrorReply.EnvelopeBody body) {
                            sendStringMessage(101, body.message);
                        }
                    });
            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void signHashListAsync(String url, String appTag, String deviceId, String medthodName, String userName, List<String> list,
            String algName, String hashAlg, MapCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(medthodName) ||
                    SdkStorageUtils.isNullOrEmpty(userName) || callback == null ||
                    list == null || list.size() == 0 || SdkStorageUtils.isNullOrEmpty(algName) ||
                    SdkStorageUtils.isNullOrEmpty(hashAlg)) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            if (list.size() > 20) {
                throw new Exception("The size of list can not be greater than 20");
            }
            /**1.1 判断hashAlg是否支持*/
            if (!"".equals(hashAlg)) {
                throw new Exception("signPKCS7_SM2:hashAlg " + hashAlg + " not supported");
            }
            final boolean[] flag = {false};
            final HashMap<String, String> res = new HashMap<>(list.size());
            byte[] digest = SdkStorageUtils.base64Decode(list.get(0));
            if (digest == null || digest.length == 0) {
                callback.onCodeMessage(0, "");
                return;
            }
            // 从第一条开始逐条处理，结果由收集器汇总
            dispatchSignHashes(0, url, appTag, deviceId, medthodName,
                    userName, digest, algName, hashAlg,
                    new Sm2EncryptCollector(this, res, list, flag, url, appTag, deviceId,
                            medthodName, userName, algName, hashAlg));
            setMapCallback(callback);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void decryptBatchAsync(String url, String appTag, String deviceId, String previousSig, String userName,
            List<SessionInfo> list2, ListCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) ||
                    SdkStorageUtils.isNullOrEmpty(previousSig) || callback == null ||
                    list2 == null || list2.size() == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            String str_pin = encryptWithPin(userName, previousSig);
            if (SdkStorageUtils.isNullOrEmpty(str_pin)) {
                callback.onFailure("");
                return;
            }

            new CertRequestSender(context).decryptCiphers(url, appTag, deviceId, previousSig, str_pin, list2,
                    SdkStorageUtils.getAndroidId(context, previousSig), new ObjectCallback() {
                        @Override
                        public void onObject(Object t) {
                            List<SessionInfo> bxCipherDecObjs = ((ReplyEnvelope) t).Data.bxCipherDecObjs;
                            if (bxCipherDecObjs != null && !bxCipherDecObjs.isEmpty()) {
                                sendListMessage(100, bxCipherDecObjs);
                            } else {
                                sendListMessage(101, "");
                            }
                        }

                        @Override
                        public void onRecord(ErrorReply.EnvelopeBody body) {
                            sendListMessage(101, body.message);
                        }
                    });
            setListCallback(callback);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void signHashes(String url, String appTag, String deviceId, String previousSig, String userName, List<String> list,
            MapCallback mapCallback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(previousSig) ||
                    SdkStorageUtils.isNullOrEmpty(userName) || mapCallback == null
                    || list == null || list.size() == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            if (list.size() > 20) {
                throw new Exception("The size of list can not be greater than 20");
            }

            final boolean[] flag = {false};
            final HashMap<String, String> res = new HashMap<>(list.size());
            //原始字节数组
            byte[] plaintext = SdkStorageUtils.base64Decode(list.get(0));
            if (plaintext == null || plaintext.length == 0) {
                mapCallback.onCodeMessage(0, "");
                return;
            }
            if (plaintext.length != 32) {
                mapCallback.onCodeMessage(0, "");
            } else {
                dispatchDecryptBatch(0, url, appTag, deviceId, previousSig, userName,
                        plaintext, new Sm2Collector(this, res,
                                list, flag, url, appTag, deviceId, previousSig, userName));
                setMapCallback(mapCallback);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
