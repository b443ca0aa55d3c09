package quatetix.saas.mobileshield.sdk.business.utils;

import a.c.a.ae;
import a.c.a.ao;
import a.c.a.az;
import a.c.a.bf;
import a.c.a.h_2;
import a.c.a.j_2;
import a.c.a.s;
import app.crypto.oid.e_2;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Arrays;

import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ResultCallback;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;
import quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;

public class RequestMethodSM2 {

    //传入上下文
    Context context;

    private CallbackHandler requestHandler = null;

    private MapHandler responseHandler = null;

    private CodeHandler codeHandler = null;

    private KeyState callbackHandler = null;

    public void sendSecureRequest(String appId, String deviceId, String token, String account, String pinCode, OperationRequest operationRequest, ResultCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(account) || SdkStorageUtils.isNullOrEmpty(pinCode) || callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            byte[] data = clientRegisterData();
            if (data != null && data.length != 0) {
                EccKeyPair keyPair = null;
                try {
                    keyPair = new EccKeyPair(data);
                } catch (Exception ignore) {
                }
                if (keyPair == null || keyPair.getPrivateKey() == null || keyPair.getPrivateKey().length == 0
                        || keyPair.getPublicKey().toBytes()== null || keyPair.getPublicKey().toBytes().length == 0) {
                    CredentialInfo result = new CredentialInfo();
                    result.name = "";
                    callback.onRejected(result);
                    return;
                }

                final String userPriKey = SdkStorageUtils.base64Encode(keyPair.getPrivateKey());
                final String publicKey = SdkStorageUtils.base64Encode(keyPair.getPublicKey().toBytes());
                String uuid = SdkStorageUtils.getAndroidId(context, account);

                final String pin = encryptWithPin(pinCode, account);
                final String userSign = encryptUserData(pinCode, account);
                if (SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(userSign)) {
                    CredentialInfo result = new CredentialInfo();
                    result.name = "";
                    callback.onRejected(result);
                    return;
                }

                CertRequestSender requestSender = new CertRequestSender(context);
                requestSender.sendSm2RegistCert(appId, deviceId, token, account, pin, publicKey, uuid, operationRequest, new ObjectCallback() {
                    @Override
                    public void onObject(Object body) {
                        ReplyEnvelope replaySignedWholeObject = (ReplyEnvelope) body;
                        String signature = replaySignedWholeObject.Data.responseInfo.signature;

                        if (signature == null || signature.isEmpty()) {
                            CredentialInfo result = new CredentialInfo();
                            result.name = "";
                            sendObjectMessage(101, result);
                            return;
                        }

                        if (!checkCertAndSignature(account, userSign, userPriKey, uuid, signature)) {
                            CredentialInfo result = new CredentialInfo();
                            result.name = "";
                            sendObjectMessage(101, result);
                            return;
                        }

                        CredentialInfo Credential = new CredentialInfo();
                        Credential.name = replaySignedWholeObject.Data.result;
                        Credential.secret = replaySignedWholeObject.Data.msg;
                        Credential.token = replaySignedWholeObject.Data.responseInfo.token;
                        Credential.expiry = signature;
                        sendObjectMessage(100, Credential);
                    }

                    @Override
                    public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                        CredentialInfo result = new CredentialInfo();
                        result.name = envelopeBody.message;
                        result.secret = envelopeBody.code;
                        sendObjectMessage(101, result);
                    }
                });

                setObjectCallback(callback);
            } else {
                CredentialInfo result = new CredentialInfo();
                result.name = "";
                callback.onRejected(result);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public void sendSecureQuery(String appId, String deviceId, String token, String account, String pinCode, CertInfo certInfo, MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(account) || SdkStorageUtils.isNullOrEmpty(pinCode) || certInfo == null || callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            String uuid = SdkStorageUtils.getAndroidId(context, account);

            CertRequestSender requestSender = new CertRequestSender(context);
            requestSender.sendSm2GenCertFjjh(appId, deviceId, token, account, pinCode, certInfo, uuid, new ObjectCallback() {
                @Override
                public void onObject(Object body) {
                    ReplyEnvelope replaySignedWholeObject = (ReplyEnvelope) body;
                    String requestToken = replaySignedWholeObject.Data.responseInfo.token;

                    if (SdkStorageUtils.isNullOrEmpty(requestToken)) {
                        sendStringMessage(101, "");
                        return;
                    }

                    sendStringMessage(100, requestToken);
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                    sendStringMessage(101, envelopeBody.message);
                }
            });

            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public void sendSimpleQuery(String appId, String deviceId, String token, String account, String pinCode, MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(account) || callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            String uuid = SdkStorageUtils.getAndroidId(context, account);

            CertRequestSender requestSender = new CertRequestSender(context);
            requestSender.sendSm2CertUpdate(appId, deviceId, token, account, uuid, pinCode, new ObjectCallback() {
                @Override
                public void onObject(Object body) {
                    sendStringMessage(100, "");
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                    sendStringMessage(101, envelopeBody.message);
                }
            });

            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public void decryptResponse(String appId, String deviceId, String token, @NonNull String account, @NonNull  String pinCode, @NonNull byte[] envelope, int keyAlg, int pad, byte[] iv, @NonNull  MessageCallback callback) throws IOException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(account) || callback == null || envelope == null || envelope.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            String userId = extractUserId(account);
            if (userId.equals("10001")){
                j_2 asnInput = new j_2(envelope);
                ae asnSequence = (ae) asnInput.c();

                ae asnEphPoint = (ae) asnSequence.a(1);
                h_2 genKeyEncrypted = (h_2) asnSequence.a(3);
                byte[] protectedKey = genKeyEncrypted.b();
                if (protectedKey == null || protectedKey.length == 0) {
                    throw new Exception("parse digital envelope error.");
                }

                //提取临时公钥
                ao bcECPublicKeyX = (ao)asnEphPoint.a(0);
                ao bcECPublicKeyY = (ao)asnEphPoint.a(1);
                s mac = (az) asnEphPoint.a(2);
                s iv0 = (az) asnEphPoint.a(3);

                //构造sm2的cipher结构
                byte [] sm2CipherBytes = new byte[32 + 32 + 32 + iv0.b().length];
                System.arraycopy(e_2.a(bcECPublicKeyX.a()),0, sm2CipherBytes, 0, 32);
                System.arraycopy(e_2.a(bcECPublicKeyY.a()),0, sm2CipherBytes, 32, 32);
                System.arraycopy(mac.b(),0, sm2CipherBytes, 64, 32);
                System.arraycopy(iv0.b(),0, sm2CipherBytes, 96, iv0.b().length);

                final String pin = encryptWithPin(pinCode, account);
                final String sk = encryptUserData(pinCode, account);
                if (SdkStorageUtils.isNullOrEmpty(pin) | SdkStorageUtils.isNullOrEmpty(sk)) {
                    callback.onError("");
                    return;
                }

                String certPem = lookupSignature(account, sk);
                if (certPem.isEmpty()) {
                    callback.onError("");
                    return;
                }

                byte[] userPriKey = clientDecrypt(SdkStorageUtils.base64Decode(certPem), sm2CipherBytes);
                if (userPriKey == null || userPriKey.length == 0) {
                    callback.onError("");
                    return;
                }
                String clientPrivY = SdkStorageUtils.base64Encode(userPriKey);

                //发送解密请求
                String uuid = SdkStorageUtils.getAndroidId(context, account);

                CertRequestSender requestSender = new CertRequestSender(context);
                requestSender.sendSm2DataDec(appId, deviceId, token, account, pin, clientPrivY, uuid, new ObjectCallback() {
                    @Override
                    public void onObject(Object body) {
                        ReplyEnvelope replaySignedWholeObject = (ReplyEnvelope) body;
                        String cipherText = replaySignedWholeObject.Data.responseInfo.cipherText;

                        if (cipherText == null || cipherText.isEmpty()) {
                            sendStringMessage(101, "");
                            return;
                        }

                        byte[] decryptData1 = SdkStorageUtils.base64Decode(cipherText);
                        if (decryptData1 == null || decryptData1.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }

                        byte[] decryptData2 = combineDecrypt(decryptData1, sm2CipherBytes);
                        if (decryptData2 == null || decryptData2.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }
                        byte[] clear = null;

                        if (pad != 48 && pad != 49) {
                            sendStringMessage(101, "");
                            return;
                        }

                        if (keyAlg != 64 && keyAlg != 65) {
                            sendStringMessage(101, "");
                            return;
                        }

                        if (keyAlg == 64) {
                            if (pad == 48) {
                                try {
                                    clear = CryptoUtils.aesEcbDecrypt(protectedKey, decryptData2, 32);
                                } catch (Exception ignore) {
                                }
                            }
                            if (pad == 49) {
                                try {
                                    clear = CryptoUtils.aesCbcDecrypt(protectedKey, decryptData2, iv, 32);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                        if (keyAlg == 65) {
                            if (pad == 48) {
                                try {
                                    clear = CryptoUtils.sm4EcbDecrypt(protectedKey, decryptData2);
                                } catch (Exception ignore) {
                                }
                            }
                            if (pad == 49) {
                                try {
                                    clear = CryptoUtils.sm4CbcDecrypt(protectedKey, decryptData2, iv);
                                } catch (Exception ignore) {
                                }
                            }
                        }

                        if (clear == null || clear.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }

                        byte[] tmp = null;
                        try {
                            ae asnseq = (ae) new j_2(clear).c();

                            s bcDecryptedKey = (az) asnseq.a(2);
                            byte[] TransportKey = bcDecryptedKey.b();
                            ae asnseq_in = (ae) new j_2(TransportKey).c();

                            ao bcECPublicKeyX1 = (ao) asnseq_in.a(1);
                            tmp = bcECPublicKeyX1.a().toByteArray();

                        } catch (IOException ignore) {
                        }

                        if (tmp == null || tmp.length != 32) {
                            if (tmp != null && tmp.length == 33 && tmp[0] == 0) {
                                byte[] data = new byte[32];
                                System.arraycopy(tmp, 1, data, 0, 32);
                                tmp = data;
                            } else {
                                sendStringMessage(101, "");
                                return;
                            }
                        }

                        sendStringMessage(100, SdkStorageUtils.base64Encode(tmp));
                    }

                    @Override
                    public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                        sendStringMessage(101, envelopeBody.message);
                    }
                });

                setStringCallback(callback);
            } else if (userId.equals("10002")){
                if (envelope.length <= 4) {
                    throw new Exception("parameter error.");
                }
                //前4字节为第一段的长度
                byte[] digtalVec1 = Arrays.copyOf(envelope, 4);
                int digtalVec1Len = SdkStorageUtils.bytesToIntLittleEndian(digtalVec1);
                if (digtalVec1Len <= 0 || digtalVec1Len >= envelope.length - 4 - 96 || (envelope.length - digtalVec1Len - 4 - 96) % 16 != 0 || (digtalVec1Len % 16 != 0)) {
                    throw new Exception("parameter error.");
                }
                byte[] digtalVec01 = new byte[digtalVec1Len];
                System.arraycopy(envelope, 4, digtalVec01, 0, digtalVec1Len);

                byte[] digtalVec02 = new byte[envelope.length - 4 - digtalVec1Len];
                System.arraycopy(envelope, 4 + digtalVec1Len, digtalVec02, 0, envelope.length - 4 - digtalVec1Len);

                final String pin = encryptWithPin(pinCode, account);
                final String sk = encryptUserData(pinCode, account);
                if (SdkStorageUtils.isNullOrEmpty(pin) | SdkStorageUtils.isNullOrEmpty(sk)) {
                    callback.onError("");
                    return;
                }

                String certPem = lookupSignature(account, sk);
                if (certPem.isEmpty()) {
                    callback.onError("");
                    return;
                }

                byte[] userPriKey = clientDecrypt(SdkStorageUtils.base64Decode(certPem), digtalVec02);
                if (userPriKey == null || userPriKey.length == 0) {
                    callback.onError("");
                    return;
                }
                String clientPrivY = SdkStorageUtils.base64Encode(userPriKey);

                //发送解密请求
                String uuid = SdkStorageUtils.getAndroidId(context, account);

                CertRequestSender requestSender = new CertRequestSender(context);
                requestSender.sendSm2DataDec(appId, deviceId, token, account, pin, clientPrivY, uuid, new ObjectCallback() {
                    @Override
                    public void onObject(Object body) {
                        ReplyEnvelope replaySignedWholeObject = (ReplyEnvelope) body;
                        String cipherText = replaySignedWholeObject.Data.responseInfo.cipherText;

                        if (cipherText == null || cipherText.isEmpty()) {
                            sendStringMessage(101, "");
                            return;
                        }

                        byte[] decryptData1 = SdkStorageUtils.base64Decode(cipherText);
                        if (decryptData1 == null || decryptData1.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }

                        byte[] decryptData2 = combineDecrypt(decryptData1, digtalVec02);
                        if (decryptData2 == null || decryptData2.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }

                        byte[] clear = null;
                        if (pad != 48 && pad != 49) {
                            sendStringMessage(101, "");
                            return;
                        }

                        if (keyAlg != 64 && keyAlg != 65) {
                            sendStringMessage(101, "");
                            return;
                        }

                        if (keyAlg == 64) {
                            if (pad == 48) {
                                try {
                                    clear = CryptoUtils.aesEcbDecrypt(digtalVec01, decryptData2, 32);
                                } catch (Exception ignore) {
                                }
                            }
                            if (pad == 49) {
                                try {
                                    clear = CryptoUtils.aesCbcDecrypt(digtalVec01, decryptData2, iv, 32);
                                } catch (Exception ignore) {
                                }
                            }
                        }

                        if (keyAlg == 65) {
                            if (pad == 48) {
                                try {
                                    clear = CryptoUtils.sm4EcbDecryptFlagged(digtalVec01, decryptData2);
                                } catch (Exception ignore) {
                                }
                            }
                            if (pad == 49) {
                                try {
                                    clear = CryptoUtils.sm4CbcDecryptFlagged(digtalVec01, decryptData2, iv);
                                } catch (Exception ignore) {
                                }
                            }
                        }

                        if (clear == null || clear.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }

                        byte[] tmp = null;
                        try {
                            ae asnseq = (ae) new j_2(clear).c();

                            bf bcDecryptedKey = (bf) asnseq.a(3);
                            tmp = bcDecryptedKey.b();

                        } catch (IOException ignore) {
                        }

                        if (tmp == null || tmp.length != 32) {
                            sendStringMessage(101, "");
                            return;
                        }

                        sendStringMessage(100, SdkStorageUtils.base64Encode(tmp));
                    }

                    @Override
                    public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                        sendStringMessage(101, envelopeBody.message);
                    }
                });

                setStringCallback(callback);
            } else {
                throw new Exception("unknown CA error.");
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

}
