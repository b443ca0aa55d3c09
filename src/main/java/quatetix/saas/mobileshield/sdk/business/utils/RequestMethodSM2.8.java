package quatetix.saas.mobileshield.sdk.business.utils;

import app.codec.asn1.AsnByteField;
import app.codec.asn1.AsnInteger;
import app.codec.asn1.AsnOctets;
import app.codec.asn1.AsnReader;
import app.codec.asn1.AsnSequence;
import app.codec.asn1.DerOctets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.crypto.oid.ByteUtils;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ListCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MapCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ResultCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RequestMethodSM2 {
    private CallbackHandler stringHandler = null;
    private MapHandler mapHandler = null;
    private CodeHandler codeHandler = null;
    private KeyState keyStateHandler = null;
    Context context;

    // Prepare client decryption material and send the encrypted envelope for decryption.
    public void decryptAndCommit(final String appId, final String certSn, final String userKey, final String userId,
                                 final String pin, final byte[] encryptedEnvelope, final MessageCallback callback) throws IOException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) || callback == null ||
                    encryptedEnvelope == null || encryptedEnvelope.length == 0) {
                throw new Exception("");
            }

            AsnReader supplier = new AsnReader(encryptedEnvelope);
            AsnSequence top = (AsnSequence) supplier.readObject();

            AsnSequence c = (AsnSequence) top.elementAt(1);

            AsnByteField mac = (AsnByteField) top.elementAt(3);
            byte[] hMac = mac.bytes();
            if (hMac == null || hMac.length == 0) {
                throw new Exception("");
            }

            AsnInteger bX = (AsnInteger) c.elementAt(0);
            AsnInteger bY = (AsnInteger) c.elementAt(1);
            AsnOctets R = (DerOctets) c.elementAt(2);
            AsnOctets S = (DerOctets) c.elementAt(3);

            byte[] cipherPara = new byte[S.octets().length + 96];
            System.arraycopy(ByteUtils.toFixed32Bytes(bX.value()), 0, cipherPara, 0, 32);
            System.arraycopy(ByteUtils.toFixed32Bytes(bY.value()), 0, cipherPara, 32, 32);
            System.arraycopy(R.octets(), 0, cipherPara, 64, 32);
            System.arraycopy(S.octets(), 0, cipherPara, 96, S.octets().length);

            String authKey = encryptWithPin(pin, userId);
            String protectedData = encryptUserData(pin, userId);
            if (SdkStorageUtils.isNullOrEmpty(authKey) | SdkStorageUtils.isNullOrEmpty(protectedData)) {
                callback.onError("");
                return;
            }

            String privateKey = lookupSignature(userId, protectedData);
            if (privateKey.isEmpty()) {
                callback.onError("");
                return;
            }
            byte[] social = SdkStorageUtils.base64Decode(privateKey);
            byte[] captured = clientDecrypt(social, cipherPara);
            if (captured == null || captured.length == 0) {
                callback.onError("");
                return;
            }

            String capturedBase64 = SdkStorageUtils.base64Encode(captured);

            CertRequestSender requestSender = new CertRequestSender(context);

            requestSender.sendSm2DecEnvGld(appId, certSn, userKey, userId, authKey,
                    SdkStorageUtils.base64Encode(cipherPara),
                    capturedBase64, SdkStorageUtils.getAndroidId(context, userId), new ObjectCallback() {
                        @Override
                        public void onObject(Object obj) {
                            sendStringMessage(100, "");
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody enve) {
                            sendStringMessage(101, enve.message);
                        }
                    });

            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Send an update request and pass the returned result on to the callback.
    public void queryValue(final String appId, final String certSn, final String userKey, final String userId,
                           final String pin, final String extraData, final MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
                throw new Exception("");
            }

            String authKey = encryptWithPin(pin, userId);

            CertRequestSender requestSender = new CertRequestSender(context);

            requestSender.sendSm2UpdateCertSwca(appId, certSn, userKey, userId, authKey,
                    SdkStorageUtils.getAndroidId(context, userId), extraData, new ObjectCallback() {
                        @Override
                        public void onObject(Object obj) {
                            ReplyEnvelope replyEnvelope = (ReplyEnvelope) obj;
                            String dataHex = replyEnvelope.Data.responseInfo.result;
                            if (dataHex == null || dataHex.isEmpty()) {
                                sendStringMessage(101, "");
                            } else {
                                sendStringMessage(100, dataHex);
                            }
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody enve) {
                            sendStringMessage(101, enve.message);
                        }
                    });

            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Send the first 64 bytes of the ciphertext to the server, then finish the decryption locally
    // with the part the server returns.
    public void fetchAndDecrypt(final String appId, final String certSn, final String userKey, final String userId,
                                final String pin, final byte[] requestUuidBytes, final MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) ||
                    callback == null || requestUuidBytes == null || requestUuidBytes.length == 0) {
                throw new Exception("");
            }
            if (requestUuidBytes.length < 97) {
                throw new Exception("");
            }

            String authKey = encryptWithPin(pin, userId);
            if (SdkStorageUtils.isNullOrEmpty(authKey)) {
                callback.onError("");
                return;
            }

            byte[] sessionBlock = Arrays.copyOf(requestUuidBytes, 64);
            String sessionUuid = SdkStorageUtils.base64Encode(sessionBlock);

            CertRequestSender requestSender = new CertRequestSender(context);

            requestSender.sendSm2DataDecServer(appId, certSn, userKey, userId, authKey, sessionUuid,
                    SdkStorageUtils.getAndroidId(context, userId), new ObjectCallback() {
                        @Override
                        public void onObject(Object obj) {
                            ReplyEnvelope replyEnvelope = (ReplyEnvelope) obj;
                            String dataBase64 = replyEnvelope.Data.responseInfo.data;
                            if (dataBase64 == null || dataBase64.isEmpty()) {
                                sendStringMessage(101, "");
                                return;
                            }
                            byte[] data = SdkStorageUtils.base64Decode(dataBase64);
                            if (data == null || data.length == 0) {
                                sendStringMessage(101, "");
                                return;
                            }

                            String protectedData = encryptUserData(pin, userId);
                            if (SdkStorageUtils.isNullOrEmpty(protectedData)) {
                                sendStringMessage(101, "");
                                return;
                            }
                            String privateKey = lookupSignature(userId, protectedData);
                            if (privateKey.isEmpty()) {
                                sendStringMessage(101, "");
                                return;
                            }

                            byte[] keyBuffer = SdkStorageUtils.base64Decode(privateKey);

                            byte[] captured = stepDecrypt(keyBuffer, data);
                            if (captured != null && captured.length == 64) {
                                byte[] recovered = combineDecrypt(captured, requestUuidBytes);
                                if (recovered != null && recovered.length != 0) {
                                    sendStringMessage(100, SdkStorageUtils.base64Encode(recovered));
                                } else {
                                    sendStringMessage(101, "");
                                }
                            } else {
                                sendStringMessage(101, "");
                            }
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody enve) {
                            sendStringMessage(101, enve.message);
                        }
                    });
            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Generate client signing material and request a verified value.
    public void fetchVerifiedValue(final String appId, final String certSn, final String userKey, final String userId,
                                   final String pin, final String uuid, final MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(uuid) || callback == null) {
                throw new Exception("");
            }

            byte[] privateKey = clientRegisterData();
            if (privateKey == null || privateKey.length == 0) {
                callback.onError("");
                return;
            }
            EccKeyPair generator = null;
            try {
                generator = new EccKeyPair(privateKey);
            } catch (Exception error) {
            }
            if (generator == null || generator.getPrivateKey() == null || generator.getPrivateKey().length == 0 ||
                    generator.getPublicKey().toBytes() == null || generator.getPublicKey().toBytes().length == 0) {
                callback.onError("");
                return;
            }

            String currentKey = SdkStorageUtils.base64Encode(generator.getPrivateKey());
            String publicKey = SdkStorageUtils.base64Encode(generator.getPublicKey().toBytes());
            String androidId = SdkStorageUtils.getAndroidId(context, userId);

            String authKey = encryptWithPin(pin, userId);
            String protectedData = encryptUserData(pin, userId);
            if (SdkStorageUtils.isNullOrEmpty(authKey) | SdkStorageUtils.isNullOrEmpty(protectedData)) {
                callback.onError("");
                return;
            }

            CertRequestSender requestSender = new CertRequestSender(context);

            requestSender.sendSm2DataDecWithSign(appId, certSn, userKey, userId, authKey, androidId,
                    uuid, publicKey, new ObjectCallback() {
                        @Override
                        public void onObject(Object obj) {
                            ReplyEnvelope replyEnvelope = (ReplyEnvelope) obj;
                            String signHex = replyEnvelope.Data.responseInfo.signature;
                            if (signHex == null || signHex.isEmpty()) {
                                sendStringMessage(101, "");
                            } else if (checkCertAndSignature(userId, protectedData,
                                    currentKey, androidId, signHex)) {
                                sendStringMessage(100, signHex);
                            } else {
                                sendStringMessage(101, "");
                            }
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody enve) {
                            sendStringMessage(101, enve.message);
                        }
                    });
            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Prepare client decryption material and send the encrypted envelope for decryption.
    public void decryptAndSubmit(final String appId, final String certSn, final String userKey, final String userId,
                                 final String pin, final byte[] encryptedEnvelope, final MessageCallback callback) throws IOException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) || callback == null ||
                    encryptedEnvelope == null || encryptedEnvelope.length == 0) {
                throw new Exception("");
            }

            AsnReader supplier = new AsnReader(encryptedEnvelope);
            AsnSequence top = (AsnSequence) supplier.readObject();

            AsnSequence c = (AsnSequence) top.elementAt(1);

            AsnByteField mac = (AsnByteField) top.elementAt(3);
            byte[] hMac = mac.bytes();
            if (hMac == null || hMac.length == 0) {
                throw new Exception("");
            }

            AsnInteger bX = (AsnInteger) c.elementAt(0);
            AsnInteger bY = (AsnInteger) c.elementAt(1);
            AsnOctets R = (DerOctets) c.elementAt(2);
            AsnOctets S = (DerOctets) c.elementAt(3);

            byte[] cipherPara = new byte[S.octets().length + 96];
            System.arraycopy(ByteUtils.toFixed32Bytes(bX.value()), 0, cipherPara, 0, 32);
            System.arraycopy(ByteUtils.toFixed32Bytes(bY.value()), 0, cipherPara, 32, 32);
            System.arraycopy(R.octets(), 0, cipherPara, 64, 32);
            System.arraycopy(S.octets(), 0, cipherPara, 96, S.octets().length);

            String authKey = encryptWithPin(pin, userId);
            String protectedData = encryptUserData(pin, userId);
            if (SdkStorageUtils.isNullOrEmpty(authKey) | SdkStorageUtils.isNullOrEmpty(protectedData)) {
                callback.onError("");
                return;
            }

            String privateKey = lookupSignature(userId, protectedData);
            if (privateKey.isEmpty()) {
                callback.onError("");
                return;
            }
            byte[] social = SdkStorageUtils.base64Decode(privateKey);
            byte[] captured = clientDecrypt(social, cipherPara);
            if (captured == null || captured.length == 0) {
                callback.onError("");
                return;
            }

            String capturedBase64 = SdkStorageUtils.base64Encode(captured);

            CertRequestSender requestSender = new CertRequestSender(context);

            requestSender.sendSm2DecGbEnvByServer(appId, certSn, userKey, userId, authKey,
                    SdkStorageUtils.base64Encode(cipherPara),
                    capturedBase64, SdkStorageUtils.getAndroidId(context, userId), new ObjectCallback() {
                        @Override
                        public void onObject(Object obj) {
                            sendStringMessage(100, "");
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody enve) {
                            sendStringMessage(101, enve.message);
                        }
                    });

            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Native partial decryption step.
    public native byte[] stepDecrypt(byte[] key, byte[] cipherTxt);

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private class ListHandler extends Handler {
        private final WeakReference<Context> mWeakContext;
        private final ListCallback mListener;

        ListHandler(Context context, ListCallback listener) {
            mWeakContext = new WeakReference<>(context);
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mWeakContext.get();
            if (context == null) return;

            switch (msg.what) {
                case 100:
                    mListener.onSuccess((List) msg.obj);
                    break;
                case 101:
                    String error = (String) msg.obj;
                    mListener.onFailure(error);
                    break;
                default:
                    break;
            }
        }
    }

    private static class KeyState extends Handler {
        private final WeakReference<Context> mWeakContext;
        private final ResultCallback mListener;

        KeyState(Context context, ResultCallback listener) {
            mWeakContext = new WeakReference<>(context);
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mWeakContext.get();
            if (context == null) return;

            switch (msg.what) {
                case 100:
                    mListener.onAccepted((CredentialInfo) msg.obj);
                    break;
                case 101:
                    CredentialInfo status = (CredentialInfo) msg.obj;
                    mListener.onRejected(status);
                    break;
                default:
                    break;
            }
        }
    }

    private static class CallbackHandler extends Handler {
        private final WeakReference<Context> mWeakContext;
        private final MessageCallback mCallback;

        CallbackHandler(Context context, MessageCallback callback) {
            mWeakContext = new WeakReference<>(context);
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mWeakContext.get();
            if (context == null) return;

            switch (msg.what) {
                case 100:
                    mCallback.onNotice((String) msg.obj);
                    break;
                case 101:
                    String error = (String) msg.obj;
                    mCallback.onError(error);
                    break;
                default:
                    break;
            }
        }
    }

    private static class MapHandler extends Handler {
        private final WeakReference<Context> mWeakContext;
        private final MapCallback mListener;

        MapHandler(Context context, MapCallback listener) {
            mWeakContext = new WeakReference<>(context);
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mWeakContext.get();
            if (context == null) return;

            switch (msg.what) {
                case 100:
                    HashMap map = null;
                    try {
                        map = (HashMap) msg.obj;
                    } catch (Exception e) {
                    }
                    if (map != null) {
                        mListener.onMapResult(map);
                    } else {
                        mListener.onCodeMessage(0, "");
                    }
                    break;
                case 101:
                    String error = (String) msg.obj;
                    mListener.onCodeMessage(msg.arg1, error);
                    break;
                default:
                    break;
            }
        }
    }

    private static class CodeHandler extends Handler {
        private final WeakReference<Context> mWeakContext;
        private final CodeCallback mListener;

        CodeHandler(Context context, CodeCallback listener) {
            mWeakContext = new WeakReference<>(context);
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mWeakContext.get();
            if (context == null) return;

            switch (msg.what) {
                case 100:
                    String data = (String) msg.obj;
                    mListener.onStatus(msg.arg1, data);
                    break;
                case 101:
                    String error = (String) msg.obj;
                    mListener.onFailure(msg.arg1, error);
                    break;
                default:
                    break;
            }
        }
    }
}
