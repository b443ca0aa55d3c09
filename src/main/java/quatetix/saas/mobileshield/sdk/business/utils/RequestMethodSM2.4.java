package quatetix.saas.mobileshield.sdk.business.utils;

import vendor.asn1.der.DerInputStream;
import vendor.asn1.der.DerInteger;
import vendor.asn1.der.DerOctetString;
import vendor.asn1.der.DerSequence;
import vendor.asn1.der.OctetString;
import vendor.gm.crypto.pkcs7.SmSignedData;
import app.crypto.oid.ByteUtils;
import vendor.gm.crypto.x509.DerValue;
import vendor.gm.crypto.x509.SmCertificate;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import lombok.SneakyThrows;
import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ResultCallback;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;
import quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ResponseData;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.postinfo.listener.KeyInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;

public class RequestMethodSM2 {

    Context context;
    private CallbackHandler requestHandler = null;
    private MapHandler responseHandler = null;
    private CodeHandler codeHandler = null;
    private KeyState callbackHandler = null;
    private Map<String, String> headers = null;



    /**
     * 提交密钥对
     *
     * @param appId    应用id
     * @param token    授权token
     * @param session  会话token
     * @param user     用户UID
     * @param priv     私钥, 32字节
     * @param pubb     公钥, 64字节
     * @param callback 回调接口
     */
    @SneakyThrows
    public void postKeyPair(String appId, String token, String session, String user, byte[] priv, byte[] pubb, final MessageCallback callback) {
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || pubb == null || pubb.length == 0 || callback == null || priv == null || priv.length == 0) {
            throw new Exception("");
        }

        if (priv.length != 32) {
            throw new Exception("" + priv.length);
        }

        if(pubb.length != 64){
            throw new Exception("" + pubb.length + "");
        }

        CertRequestSender sender = new CertRequestSender(context);
        String publicKey = SdkStorageUtils.base64Encode(pubb);
        String privateKey = SdkStorageUtils.base64Encode(priv);

        sender.sendSm2DecEnvBx(appId, token, session, user, privateKey, publicKey, SdkStorageUtils.getAndroidId(context, user), new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                sendStringMessage(100, "");
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody eb) {
                sendStringMessage(101, eb.message);
            }
        });
        setStringCallback(callback);
    }

    /**
     * 提交密文数据并解密
     *
     * @param appId        应用id
     * @param token        授权token
     * @param session      会话token
     * @param user         用户UID
     * @param dev          设备id
     * @param oc           待解密的数据密文
     * @param t1           DER 编码的密文, 至少97字节
     * @param cipk         密钥密文
     * @param ke_type      密钥类型, 0x40 或 0x41
     * @param ec_de        模式, 0x30 或 0x31
     * @param iv           IV
     * @param callback     回调接口
     */
    @SneakyThrows
    public void postKeyedData(String appId, String token, String session, @NonNull String user, @NonNull String dev,
                              @NonNull byte[] oc,
                              @NonNull byte[] t1,
                              @NonNull byte[] cipk,
                              int ke_type,
                              int ec_de,
                              byte[] iv,
                              final @NonNull MessageCallback callback
    ) throws IOException {
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || callback == null ||
                t1 == null || t1.length == 0 || cipk == null || cipk.length == 0 || oc == null || oc.length == 0) {
            throw new Exception("");
        }
        if (t1.length < 65 + 32) {
            throw new Exception("");
        }

        DerInputStream reader = new DerInputStream(t1);
        DerSequence sequence = (DerSequence) reader.readObject();
        DerInteger xCoord = (DerInteger) sequence.getObjectAt(0);
        DerInteger yCoord = (DerInteger) sequence.getObjectAt(1);
        OctetString hash = (DerOctetString) sequence.getObjectAt(2);
        OctetString cipherText = (DerOctetString) sequence.getObjectAt(3);

        byte[] dest = new byte[96 + cipherText.getOctets().length];

        System.arraycopy(ByteUtils.fromLittleEndianInt(xCoord.getValue()), 0, dest, 0, 32);
        System.arraycopy(ByteUtils.fromLittleEndianInt(yCoord.getValue()), 0, dest, 32, 32);
        System.arraycopy(hash.getOctets(), 0, dest, 64, 32);
        System.arraycopy(cipherText.getOctets(), 0, dest, 96, cipherText.getOctets().length);
        final byte[] C1 = dest;

        String pinData = encryptWithPin(dev, user);
        String userData = encryptUserData(dev, user);
        if(SdkStorageUtils.isNullOrEmpty(pinData) | SdkStorageUtils.isNullOrEmpty(userData)){
            callback.onError("");
            return;
        }

        String signature = lookupSignature(user, userData);
        if (!signature.isEmpty()) {
            byte[] dest2 = clientDecrypt(SdkStorageUtils.base64Decode(signature), C1);
            if(dest2 != null && dest2.length != 0){
                signature = SdkStorageUtils.base64Encode(dest2);

                CertRequestSender sender = new CertRequestSender(context);
                sender.sendSm2Decrypt(appId, token, session, user, pinData, signature, SdkStorageUtils.getAndroidId(context, user), new ObjectCallback() {
                    @Override
                    public void onObject(Object obj) {
                        ReplyEnvelope reply = (ReplyEnvelope) obj;
                        ResponseData.ResponseInfo info = reply.Data.responseInfo;
                        String cipher = info.combinedCipher;
                        if(cipher == null || cipher.isEmpty()){
                            sendStringMessage(101, "");
                            return;
                        }
                        byte[] cipher1 = SdkStorageUtils.base64Decode(cipher);
                        if (cipher1 == null || cipher1.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }

                        cipher1 = combineDecrypt(cipher1, C1);
                        if (cipher1 == null || cipher1.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }

                        byte[] ak = null;
                        if (ec_de == 0x30 || ec_de == 0x31) {
                            if (ke_type == 0x40 || ke_type == 0x41) {
                                if(ke_type == 0x40){
                                    if(ec_de == 0x30){
                                        try {
                                            ak = CryptoUtils.aesEcbDecrypt(cipk, cipher1, 32);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    if(ec_de == 0x31){
                                        try {
                                            ak = CryptoUtils.aesCbcDecrypt(cipk, cipher1, iv, 32);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                if(ke_type == 0x41){
                                    if(ec_de == 0x30){
                                        try {
                                            ak = CryptoUtils.sm4EcbDecrypt(cipk, cipher1);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    if(ec_de == 0x31){
                                        try {
                                            ak = CryptoUtils.sm4CbcDecrypt(cipk, cipher1,iv);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }

                                if (ak != null && ak.length != 0) {
                                    byte[] key = new byte[32];
                                    System.arraycopy(ak, 0, key, 0, 32);
                                    ak = null;
                                    try {
                                        ak = CryptoUtils.sm2Decrypt(oc, key);
                                    } catch (SdkException ignored) {
                                    }
                                }
                            }
                        }

                        if (ak == null || ak.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }

                        sendStringMessage(100, SdkStorageUtils.base64Encode(ak));
                    }

                    @Override
                    public void onRecord(SignedEnvelope.EnvelopeBody eb) {
                        sendStringMessage(101, eb.message);
                    }
                });
                setStringCallback(callback);
            }else{
                callback.onError("");
            }
        }else{
            callback.onError("");
        }
    }

    /**
     * 提交32字节数据
     *
     * @param appId    应用id
     * @param token    授权token
     * @param session  会话token
     * @param user     用户UID
     * @param dev      设备id
     * @param data     数据, 长度必须为32字节
     * @param callback 回调接口
     */
    @SneakyThrows
    public void postSignedData(String appId, String token, String session, String user, String dev, byte[] data, final MessageCallback callback) {
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || SdkStorageUtils.isNullOrEmpty(dev) || callback == null || data == null || data.length == 0) {
            throw new Exception("");
        }

        if (data.length != 32) {
            throw new Exception("" + data.length);
        }

        final String encodedData = SdkStorageUtils.base64Encode(data);

        byte[] keyData = clientBusinessData();
        if (keyData == null || keyData.length == 0) {
            callback.onError("");
            return;
        }

        EccKeyPair keyPair = null;
        try {
            keyPair = new EccKeyPair(keyData);
        } catch (Exception ignored) {
        }

        if (keyPair == null || keyPair.getPublicKey().encodeDer() == null || keyPair.getPublicKey().encodeDer().length == 0 || keyPair.getPrivateKey() == null || keyPair.getPrivateKey().length == 0) {
            callback.onError("");
            return;
        }

        final String publicKey = SdkStorageUtils.base64Encode(keyPair.getPublicKey().encodeDer());
        final byte[] privateKey = keyPair.getPrivateKey();

        String pinData = encryptWithPin(dev, user);
        String userData = encryptUserData(dev, user);
        if(SdkStorageUtils.isNullOrEmpty(pinData) | SdkStorageUtils.isNullOrEmpty(userData)){
            callback.onError("");
            return;
        }

        CertRequestSender sender = new CertRequestSender(context);
        sender.sendSm2Sign(appId, token, session, user, encodedData, pinData, publicKey, SdkStorageUtils.getAndroidId(context, user), (Object) new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                String signature = lookupSignature(user, userData);
                byte[] signatureBytes = SdkStorageUtils.base64Decode(signature);
                if (SdkStorageUtils.isNullOrEmpty(signature) || signatureBytes == null || signatureBytes.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                ReplyEnvelope reply = (ReplyEnvelope) obj;
                ResponseData.ResponseInfo info = reply.Data.responseInfo;
                String head = info.cipherHead;
                String body = info.cipherBody;
                String tail = info.cipherTail;
                if(head == null || body == null || tail == null || head.isEmpty() || body.isEmpty() || tail.isEmpty()){
                    sendStringMessage(101, "");
                    return;
                }
                byte[] headBytes = SdkStorageUtils.base64Decode(head);
                byte[] bodyBytes = SdkStorageUtils.base64Decode(body);
                byte[] tailBytes = SdkStorageUtils.base64Decode(tail);
                if (headBytes == null || headBytes.length == 0 || bodyBytes == null || bodyBytes.length == 0 || tailBytes == null || tailBytes.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                byte[] plain = unwrapEnvelope(signatureBytes, privateKey, headBytes, bodyBytes, tailBytes);
                if (plain == null || plain.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                sendStringMessage(100, SdkStorageUtils.base64Encode(plain));
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody eb) {
                sendStringMessage(101, eb.message);
            }
        });
        setStringCallback(callback);
    }

    /**
     * 提交经证书处理的数据
     *
     * @param appId    应用id
     * @param token    授权token
     * @param session  会话token
     * @param user     用户UID
     * @param dev      设备id
     * @param data     待处理数据
     * @param cert     证书数据, Base64 编码
     * @param pin      认证数据
     * @param callback 回调接口
     */
    @SneakyThrows
    public void postEncryptedData(String appId, String token, String session, String user, String dev, byte[] data, String cert, String pin, final MessageCallback callback) throws IOException {
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || SdkStorageUtils.isNullOrEmpty(dev) || callback == null || data == null || data.length == 0 || SdkStorageUtils.isNullOrEmpty(cert) || SdkStorageUtils.isNullOrEmpty(pin)) {
            throw new Exception("");
        }
        if(!"".equals(pin)) {
            throw new Exception("" + pin + "");
        }

        X509Certificate[] certificates = new X509Certificate[1];
        certificates[0] = SmCertificate.parse(SdkStorageUtils.base64Decode(cert));

        byte[] keyData = clientBusinessData();
        if (keyData == null || keyData.length == 0) {
            callback.onError("");
            return;
        }

        EccKeyPair keyPair = null;
        try {
            keyPair = new EccKeyPair(keyData);
        } catch (Exception ignored) {
        }

        if (keyPair == null || keyPair.getPublicKey().encodeDer() == null || keyPair.getPublicKey().encodeDer().length == 0 || keyPair.getPrivateKey() == null || keyPair.getPrivateKey().length == 0) {
            callback.onError("");
            return;
        }

        final String publicKey = SdkStorageUtils.base64Encode(keyPair.getPublicKey().encodeDer());
        final byte[] privateKey = keyPair.getPrivateKey();

        SmSignedData sd = null;
        byte[] tbs = null;
        try {
            sd = new SmSignedData(null, certificates, pin, new Date());
            sd.update(data);
            tbs = sd.sign();
        } catch (Exception ignored) {
        }

        if (sd == null || tbs == null || tbs.length == 0) {
            callback.onError("");
            return;
        }

        final SmSignedData sd_fin = sd;

        String pinData = encryptWithPin(dev, user);
        String userData = encryptUserData(dev, user);
        if(SdkStorageUtils.isNullOrEmpty(pinData) | SdkStorageUtils.isNullOrEmpty(userData)){
            callback.onError("");
            return;
        }

        CertRequestSender sender = new CertRequestSender(context);
        sender.sendSm2Sign(appId, token, session, user, SdkStorageUtils.base64Encode(tbs), pinData, publicKey, SdkStorageUtils.getAndroidId(context, user), (Object) new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                String signature = lookupSignature(user, userData);
                byte[] signatureBytes = SdkStorageUtils.base64Decode(signature);
                if (SdkStorageUtils.isNullOrEmpty(signature) || signatureBytes == null || signatureBytes.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                ReplyEnvelope reply = (ReplyEnvelope) obj;
                ResponseData.ResponseInfo info = reply.Data.responseInfo;
                String head = info.cipherHead;
                String body = info.cipherBody;
                String tail = info.cipherTail;
                if(head == null || body == null || tail == null || head.isEmpty() || body.isEmpty() || tail.isEmpty()){
                    sendStringMessage(101, "");
                    return;
                }
                byte[] headBytes = SdkStorageUtils.base64Decode(head);
                byte[] bodyBytes = SdkStorageUtils.base64Decode(body);
                byte[] tailBytes = SdkStorageUtils.base64Decode(tail);
                if (headBytes == null || headBytes.length == 0 || bodyBytes == null || bodyBytes.length == 0 || tailBytes == null || tailBytes.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                byte[] plain = unwrapEnvelope(signatureBytes, privateKey, headBytes, bodyBytes, tailBytes);
                if (plain == null || plain.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                byte[] content = new byte[0];
                try {
                    content = sd_fin.unwrap(DerValue.parse(plain).getBytes());
                } catch (Exception ignored) {
                }

                if (content == null || content.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                sendStringMessage(100, SdkStorageUtils.base64Encode(content));
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody eb) {
                sendStringMessage(101, eb.message);
            }
        });
        setStringCallback(callback);
    }

    /**
     * 提交请求, 结果以 CredentialInfo 返回
     *
     * @param appId       应用id
     * @param token       授权token
     * @param session     会话token
     * @param user        用户UID
     * @param pin         请求数据
     * @param callback    回调接口
     */
    @SneakyThrows
    public void queryDetails(String appId, String token, String session, String user, OperationRequest pin, final ResultCallback callback) {
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || callback == null) {
            throw new Exception("");
        }

        CertRequestSender sender = new CertRequestSender(context);
        sender.sendSm2GenCert(appId, token, session, user, SdkStorageUtils.getAndroidId(context, user), pin, new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                ReplyEnvelope reply = (ReplyEnvelope) obj;
                ResponseData.ResponseInfo info = reply.Data.responseInfo;
                String tokenValue = info.token;
                if(tokenValue == null || tokenValue.isEmpty()){
                    CredentialInfo cd =new CredentialInfo();
                    cd.name = "";
                    sendObjectMessage(101, cd);
                    return;
                }
                CredentialInfo cd =new CredentialInfo();
                ResponseData data = reply.Data;
                cd.name = data.result;
                cd.token = data.responseInfo.token;
                sendObjectMessage(100, cd);
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody eb) {
                CredentialInfo cd =new CredentialInfo();
                cd.name = eb.message;
                cd.secret = eb.code;
                sendObjectMessage(101, cd);
            }
        });
        setObjectCallback(callback);
    }

    /**
     * 提交请求, 成功时回调空字符串
     *
     * @param appId    应用id
     * @param token    授权token
     * @param session  会话token
     * @param user     用户UID
     * @param callback 回调接口
     */
    @SneakyThrows
    public void queryStatus(String appId, String token, String session, String user, final MessageCallback callback){
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || callback == null) {
            throw new Exception("");
        }

        CertRequestSender sender = new CertRequestSender(context);
        sender.sendSm2CertRevoke(appId, token, session, user, SdkStorageUtils.getAndroidId(context, user), new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                sendStringMessage(100, "");
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody eb) {
                sendStringMessage(101, eb.message);
            }
        });
        setStringCallback(callback);
    }

    /**
     * 比对本地保存的密钥标识与服务端返回的标识
     *
     * @param user     用户UID
     * @param appId    应用id
     * @param token    授权token
     * @param callback 回调接口
     */
    @SneakyThrows
    public void fetchCachedInfo(String user, String appId, String token, final MessageCallback callback){
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || callback == null) {
            throw new Exception("");
        }

        final HashMap<String, String> entries = SdkStorageUtils.getPubKeyEntries(context, user, "", 256);

        final String keyId = entries == null ? null : entries.get("");
        if (SdkStorageUtils.isNullOrEmpty(keyId)) {
            callback.onError("");
        } else {
            final String expectedKeyId = keyId;
            PostModelimpl model = new PostModelimpl(context, appId, token);
            model.setHeaders(headers);
            model.getInfo(user, 256, "", new KeyInfoListener() {
                @Override
                public void onMessage(String msg) {
                    sendStringMessage(101, msg);
                }

                @Override
                public void onKeyInfo(KeyInfoResponse obj) {
                    if (expectedKeyId.equals(obj.info.keyId)) {
                        if (!SdkStorageUtils.hasKeyFiles(context, user, "", 256)) {
                            sendStringMessage(101, "");
                            return;
                        }

                        sendStringMessage(100, expectedKeyId);
                        return;
                    }

                    sendStringMessage(101, "");
                }
            });
        }

        setStringCallback(callback);
    }
}
