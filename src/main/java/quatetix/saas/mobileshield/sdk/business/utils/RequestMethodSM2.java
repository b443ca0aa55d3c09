/*
 * Runs SM2 key registration, signing, encryption and envelope decryption for an Android client.
 * Each private-key operation is split between native code from the SM2Partition library and a
 * server reached through CertRequestSender or ApiClient. Many operations derive two SM3 values
 * from a PIN and an alias. hashPair's value goes to the server, while encryptUserData's value
 * unlocks the local value that getDenRandom returns. Asynchronous methods issue a request, install
 * a Handler for their callback type, and later post code 100 for success or 101 for failure
 * through it. Synchronous variants return a value or rethrow failures unchecked through
 * sneakyThrow.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import app.crypto.oid.ByteUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.SneakyThrows;
import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ListCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MapCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ResultCallback;
import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;
import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ResponseData;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.network.ApiClient;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.postinfo.listener.KeyInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.service.cert.CertServiceImpl;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import vendor.gm.core.cert.Sm2PublicKey;
import vendor.gm.core.cert.SmCertificate;
import vendor.gm.core.engine.Sm2Context;
import vendor.gm.core.engine.Sm2Result;
import vendor.gm.crypto.pkcs7.SmSignedData;

/**
 * Keeps the Context handed to storage and network helpers, plus one Handler field per callback
 * type. Each field holds only the handler installed by the latest call of that kind. Replies to
 * overlapping calls of the same kind on one instance therefore all reach the newest callback.
 */
public class RequestMethodSM2 {
    /**
     * Package-private and set once by the constructor; no method checks it for null before passing
     * it to SdkStorageUtils, CertRequestSender, ApiClient or the handlers.
     */
    Context context;
    static {
        // Runs once when the class is initialized. On Android the name maps to libSM2Partition.so.
        // If it cannot be loaded, UnsatisfiedLinkError makes the class unusable. All native
        // methods declared below bind to this library.
        System.loadLibrary("SM2Partition");
    }


    /**
     * Delivers batch-decryption replies. Code 100 hands msg.obj to onSuccess as a SessionInfo
     * list, code 101 hands it to onFailure as a String, and any other code is dropped.
     */
    private class ListHandler extends Handler {

        /**
         * A weak reference, so a queued message does not keep the Context alive. Once the Context
         * is collected, every later message is dropped without reaching the listener; the same
         * holds for all handlers here.
         */
        private final WeakReference<Context> contextWeakReference;
        private quatetix.saas.mobileshield.sdk.business.callback.ListCallback listener;

        /**
         * The implicit super() uses Handler's no-argument constructor, which binds to the Looper
         * of the constructing thread. handleMessage therefore runs on the thread that called
         * setListCallback, and that thread must have a Looper.
         */
        ListHandler(Context context, quatetix.saas.mobileshield.sdk.business.callback.ListCallback listener){
            contextWeakReference=new WeakReference<>(context);
            this.listener=listener;
        }


        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if(context!=null){
                switch(msg.what){
                    case 100:
                        // The generic cast is unchecked; sendListMessage puts the reply's list
                        // here for 100. For 101 it puts either an empty string or the server's
                        // error message.
                        this.listener.onSuccess((List<SessionInfo>)msg.obj);
                        break;
                    case 101:
                        this.listener.onFailure((String) msg.obj);
                        break;
                    default:break;
                }
            }

        }
    }

    /**
     * Delivers replies of coSign and coSignWithCertificate. arg1 carries the caller's request
     * code, so both outcomes tell the listener which request they answer.
     */
    private static class CodeHandler extends Handler{
        private final WeakReference<Context> contextWeakReference;
        private quatetix.saas.mobileshield.sdk.business.callback.CodeCallback listener;

        CodeHandler(Context context, quatetix.saas.mobileshield.sdk.business.callback.CodeCallback listener){
            contextWeakReference=new WeakReference<>(context);
            this.listener=listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if(context!=null){
                switch(msg.what){
                    case 100:
                        this.listener.onStatus(msg.arg1, (String) msg.obj);
                        break;
                    case 101:
                        this.listener.onFailure(msg.arg1, (String) msg.obj);
                        break;
                    default:break;
                }
            }
        }
    }


    /**
     * Delivers CredentialInfo results from sendSecureRequest and queryDetails. Code 100 goes to
     * onAccepted and code 101 to onRejected, with msg.obj cast to CredentialInfo in both cases.
     */
    private static class KeyState extends Handler{
        private final WeakReference<Context> contextWeakReference;
        private quatetix.saas.mobileshield.sdk.business.callback.ResultCallback listener;

        KeyState(Context context, quatetix.saas.mobileshield.sdk.business.callback.ResultCallback listener){
            contextWeakReference=new WeakReference<>(context);
            this.listener=listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if(context!=null){
                switch(msg.what){
                    case 100:
                        this.listener.onAccepted((quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo)msg.obj);
                        break;
                    case 101:
                        this.listener.onRejected((quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo) msg.obj);
                        break;
                    default:break;
                }
            }
        }

    }



    /**
     * Delivers map results: code 100 carries a HashMap and code 101 carries an error code in arg1
     * and a String message.
     */
    private static class MapHandler extends Handler{
        private final WeakReference<Context> contextWeakReference;
        private quatetix.saas.mobileshield.sdk.business.callback.MapCallback listener;

        MapHandler(Context context, quatetix.saas.mobileshield.sdk.business.callback.MapCallback listener){
            contextWeakReference=new WeakReference<>(context);
            this.listener=listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if(context!=null){
                switch(msg.what){
                    case 100:
                        HashMap<String,String> result = null;
                        try{
                            // Only the raw cast to HashMap is checked at run time. A non-HashMap
                            // object throws ClassCastException, which is swallowed, so a missing
                            // or wrong-typed result reaches onCodeMessage(0, "") instead of
                            // onMapResult.
                            result = (HashMap<String,String>)msg.obj;
                        }catch(Exception e){}
                        if(result!=null)this.listener.onMapResult(result);
                        else this.listener.onCodeMessage(0,"");
                        break;
                    case 101:
                        this.listener.onCodeMessage(msg.arg1, (String) msg.obj);
                        break;
                    default:break;
                }
            }
        }
    }


    /**
     * Delivers String results for every MessageCallback operation. Code 100 goes to onNotice and
     * 101 to onError, with msg.obj as the text.
     */
    private static class CallbackHandler extends Handler{
        private final WeakReference<Context> contextWeakReference;
        private quatetix.saas.mobileshield.sdk.business.callback.MessageCallback listener;

        CallbackHandler(Context context, quatetix.saas.mobileshield.sdk.business.callback.MessageCallback listener){
            contextWeakReference=new WeakReference<>(context);
            this.listener=listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if(context!=null){
                switch(msg.what){
                    case 100:
                        this.listener.onNotice((String) msg.obj);
                        break;
                    case 101:
                        this.listener.onError((String) msg.obj);
                        break;
                    default:break;
                }
            }
        }
    }


    /**
     * Target of sendStringMessage. It is replaced by setStringCallback at the end of each
     * asynchronous MessageCallback operation.
     */
    private CallbackHandler requsetHandler=null;

    /**
     * Target of sendMapMessage and sendErrorMessage; installed by setMapCallback from
     * signHashListAsync and signHashes.
     */
    private MapHandler responseHandler=null;

    /**
     * Target of sendCodeMessage. coSign and coSignWithCertificate install it right after
     * dispatching their server request.
     */
    private CodeHandler codeHandler=null;

    /**
     * Extra request parameters passed on to CertServiceImpl and PostModelimpl. Stays null until
     * setExtraParams is called.
     */
    private Map<String,String> headers=null;

    /**
     * Target of sendListMessage, installed by decryptBatchAsync.
     */
    private ListHandler listHandler=null;

    /**
     * Target of sendObjectMessage, installed by sendSecureRequest and queryDetails.
     */
    private KeyState callbackHandler=null;

    public RequestMethodSM2(Context context){
        this.context=context;
    }

    /**
     * Takes the first six characters and, when the sixth is an underscore, returns the five before
     * it. For example, "10001_abc" gives "10001". A name of six characters or fewer, null, or one
     * without the underscore at the sixth position throws "username is illegal.". decryptResponse
     * and decryptEnvelopeByType use the result to choose a branch.
     */
    static String extractUserId(String username) throws Exception{
        try{
            // Strictly greater than 6, so "10001_" by itself is rejected and at least one
            // character must follow the prefix.
            if(username!=null&&username.length()>6){
                String prefix=username.substring(0,6);
                if(prefix.endsWith("_")){
                    return prefix.substring(0,5);
                }
            }
        }catch(Exception e){
            throw new Exception("username is illegal.");
        }
        // Reached when the length check fails or the sixth character is not an underscore.
        throw new Exception("username is illegal.");
    }

    /**
     * Does nothing while codeHandler is null. Otherwise the message is queued to the handler's
     * Looper, so the listener runs later on that thread and not inside the network callback.
     */
    private void sendCodeMessage(int type, int code, String string){
        if(codeHandler!=null){
            Message message = new Message();
            message.what=type;
            message.obj=string;
            message.arg1=code;
            codeHandler.sendMessage(message);
        }
    }

    /**
     * Same pattern for the list handler. object is a SessionInfo list for code 100 and a String
     * for code 101.
     */
    private void sendListMessage(int type, Object object){
        if(listHandler!=null){
            Message message = new Message();
            message.what=type;
            message.obj=object;
            listHandler.sendMessage(message);
        }
    }

    /**
     * Package-private so code outside this class can report through the same MessageCallback
     * handler. A null requsetHandler silently drops the result.
     */
    void sendStringMessage(int type, String string){
        if(requsetHandler!=null){
            Message message = new Message();
            message.what=type;
            message.obj=string;
            requsetHandler.sendMessage(message);
        }
    }

    // Signs the data as a certificate-bound envelope; the signature itself is produced jointly with the server.
    void coSignWithCertificate(int requestCode, String account, String uid, String token, String keyAlias, String pin, byte[] data, String certificate, String signAlgorithm, quatetix.saas.mobileshield.sdk.business.callback.CodeCallback callback){
        // Holds a one-element chain for SmSignedData. If the certificate fails to parse, the
        // element stays null and the null chain is still passed on.
        X509Certificate[] certificates = new X509Certificate[1];
        byte[] toSign = null;
        SmCertificate cert;
        try{
            // Any decode or parse failure is printed and swallowed instead of being reported to
            // the caller at this point.
            cert = SmCertificate.parse(SdkStorageUtils.base64Decode(certificate));
        }catch(Exception e){
            e.printStackTrace();
            cert = null;
        }
        certificates[0] = cert;
        // The native business key pair: its public half is sent to the server, and its private
        // half stays local for combineSignature after the reply.
        byte[] businessData = clientBusinessData();
        if(businessData!=null&&businessData.length!=0){
            EccKeyPair coSignData = null;
            try{
                coSignData = new EccKeyPair(businessData);
            }catch(Exception e){}
            // Both halves must be non-null and non-empty. Otherwise the method falls through to
            // the synchronous onFailure at the end.
            if(coSignData!=null&&coSignData.getPublicKey().toBytes()!=null&&coSignData.getPublicKey().toBytes().length!=0&&coSignData.getPrivateKey()!=null&&coSignData.getPrivateKey().length!=0){
                byte[] privateKey = coSignData.getPrivateKey();
                String publicKey = SdkStorageUtils.base64Encode(coSignData.getPublicKey().toBytes());
                SmSignedData signer = null;
                try{
                    // Builds the signed-data structure over data with the current time. sign()
                    // yields the bytes the server co-signs. The same signer object is kept as
                    // envelope to embed the finished signature later.
                    signer = new SmSignedData(null, certificates, signAlgorithm, new Date());
                    signer.update(data);
                    toSign = signer.sign();
                }catch(Exception e){}
                if(signer!=null&&toSign!=null&&toSign.length!=0){
                    // pinHash and userData come from different mixes of the same PIN and alias.
                    // pinHash goes to the server; userData only unlocks the locally stored value
                    // in the reply handler.
                    String pinHash = hashPair(pin, keyAlias);
                    String userData = encryptUserData(pin, keyAlias);
                    if(!SdkStorageUtils.isNullOrEmpty(pinHash)&&!SdkStorageUtils.isNullOrEmpty(userData)){
                        SmSignedData envelope = signer;
                        // Positional mapping: account, uid, token, keyAlias, the base64 bytes to
                        // sign, pinHash, the business public key, and the Android ID for keyAlias.
                        // The reply arrives through the ObjectCallback.
                        new CertRequestSender(context)
                                .sendSm2Sign(account, uid, token, keyAlias, SdkStorageUtils.base64Encode(toSign), pinHash, publicKey, SdkStorageUtils.getAndroidId(context, keyAlias),
                                (Object) new ObjectCallback() {
                            @Override
                            public void onObject(Object response) {
                                // The stored value is decrypted only after the server accepts the
                                // request. It is empty when the PIN-derived key is wrong or the
                                // stored Android ID suffix does not match.
                                String denRandom = getDenRandom(keyAlias, userData);
                                byte[] randomBytes = SdkStorageUtils.base64Decode(denRandom);
                                if(!SdkStorageUtils.isNullOrEmpty(denRandom)&&randomBytes!=null&&randomBytes.length!=0){
                                    // The reply must be a ReplyEnvelope. Its three parts signR,
                                    // signS2 and signS3 must all be non-empty both as strings and
                                    // after base64 decoding.
                                    ResponseData.ResponseInfo responseInfo = ((ReplyEnvelope) response).Data.responseInfo;
                                    String signR = responseInfo.signR;
                                    String signS2 = responseInfo.signS2;
                                    String signS3 = responseInfo.signS3;
                                    if(signR!=null&&signS2!=null&&signS3!=null&&!signR.isEmpty()&&!signS2.isEmpty()&&!signS3.isEmpty()){
                                        byte[] rBytes = SdkStorageUtils.base64Decode(signR);
                                        byte[] s2Bytes = SdkStorageUtils.base64Decode(signS2);
                                        byte[] s3Bytes = SdkStorageUtils.base64Decode(signS3);
                                        if(rBytes!=null&&rBytes.length!=0&&s2Bytes!=null&&s2Bytes.length!=0&&s3Bytes!=null&&s3Bytes.length!=0){
                                            // The native step merges the stored value, the
                                            // business private key and the three server parts into
                                            // the final signature.
                                            byte[] signature = combineSignature(randomBytes, privateKey, rBytes, s2Bytes, s3Bytes);
                                            if(signature!=null&&signature.length!=0){
                                                byte[] signedData = new byte[0];
                                                try{
                                                    // The native result goes through
                                                    // CryptoUtils.decodeBytes before envelope.unwrap.
                                                    // Any exception leaves the empty array, which the
                                                    // next check turns into a 101.
                                                    signedData = envelope.unwrap(CryptoUtils.decodeBytes(signature));
                                                }catch(Exception e){}
                                                if(signedData!=null&&signedData.length!=0){
                                                    // Success carries the base64 signed data, with the
                                                    // request code in arg1 so a collector can match it
                                                    // to its input.
                                                    sendCodeMessage(100, requestCode, SdkStorageUtils.base64Encode(signedData));
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Every failed check above falls through to this single failure
                                // message, with an empty text.
                                sendCodeMessage(101, requestCode, "");
                            }

                            @Override
                            public void onRecord(SignedEnvelope.EnvelopeBody error) {
                                // Server-side refusal: its message text is passed on unchanged.
                                sendCodeMessage(101, requestCode, error.message);
                            }
                        });
                        // The handler is installed after the request is dispatched.
                        // sendCodeMessage reads codeHandler when the reply arrives, so the reply
                        // reaches this callback only if it comes after this line.
                        setCodeCallback(callback);
                        return;
                    }
                }
            }
        }
        // Failures before any request reach the callback directly on the calling thread, without
        // going through a handler.
        callback.onFailure(requestCode, "");
    }

    // Signs the data jointly with the server and returns the raw signature.
    void coSign(int requestCode, String account, String uid, String token, String keyAlias, String pin, byte[] data, quatetix.saas.mobileshield.sdk.business.callback.CodeCallback callback){
        // Unlike coSignWithCertificate, the caller's bytes are sent as they are, base64 encoded,
        // with no signed-data wrapper around them.
        String encodedData = SdkStorageUtils.base64Encode(data);
        byte[] businessData = clientBusinessData();
        if(businessData!=null&&businessData.length!=0){
            EccKeyPair coSignData = null;
            try{
                coSignData = new EccKeyPair(businessData);
            }catch(Exception e){}
            if(coSignData!=null&&coSignData.getPublicKey().toBytes()!=null&&coSignData.getPublicKey().toBytes().length!=0&&coSignData.getPrivateKey()!=null&&coSignData.getPrivateKey().length!=0){
                byte[] privateKey = coSignData.getPrivateKey();
                String publicKey = SdkStorageUtils.base64Encode(coSignData.getPublicKey().toBytes());
                // Same two PIN derivations as in coSignWithCertificate: the first for the server,
                // the second for the local stored value.
                String pinHash = hashPair(pin, keyAlias);
                String userData = encryptUserData(pin, keyAlias);
                if(!SdkStorageUtils.isNullOrEmpty(pinHash)&&!SdkStorageUtils.isNullOrEmpty(userData)){
                    // Positional mapping matches coSignWithCertificate, except the fifth argument
                    // is the encoded caller data rather than a signed-data structure.
                    new CertRequestSender(context)
                            .sendSm2Sign(account, uid, token, keyAlias, encodedData, pinHash, publicKey, SdkStorageUtils.getAndroidId(context, keyAlias),
                            (Object) new ObjectCallback() {
                        @Override
                        public void onObject(Object response) {
                            String denRandom = getDenRandom(keyAlias, userData);
                            byte[] randomBytes = SdkStorageUtils.base64Decode(denRandom);
                            if(!SdkStorageUtils.isNullOrEmpty(denRandom)&&randomBytes!=null&&randomBytes.length!=0){
                                ResponseData.ResponseInfo responseInfo = ((ReplyEnvelope) response).Data.responseInfo;
                                String signR = responseInfo.signR;
                                String signS2 = responseInfo.signS2;
                                String signS3 = responseInfo.signS3;
                                if(signR!=null&&signS2!=null&&signS3!=null&&!signR.isEmpty()&&!signS2.isEmpty()&&!signS3.isEmpty()){
                                    byte[] rBytes = SdkStorageUtils.base64Decode(signR);
                                    byte[] s2Bytes = SdkStorageUtils.base64Decode(signS2);
                                    byte[] s3Bytes = SdkStorageUtils.base64Decode(signS3);
                                    if(rBytes!=null&&rBytes.length!=0&&s2Bytes!=null&&s2Bytes.length!=0&&s3Bytes!=null&&s3Bytes.length!=0){
                                        // The three server parts are merged with the stored value
                                        // and the business private key exactly as in
                                        // coSignWithCertificate.
                                        byte[] signature = combineSignature(randomBytes, privateKey, rBytes, s2Bytes, s3Bytes);
                                        if(signature!=null&&signature.length!=0){
                                            // Returns the raw combined signature, base64 encoded,
                                            // instead of unwrapping it into an envelope.
                                            sendCodeMessage(100, requestCode, SdkStorageUtils.base64Encode(signature));
                                            return;
                                        }
                                    }
                                }
                            }
                            sendCodeMessage(101, requestCode, "");
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody error) {
                            sendCodeMessage(101, requestCode, error.message);
                        }
                    });
                    // Installed after dispatch, like the other asynchronous paths, so only replies
                    // arriving after this assignment are delivered.
                    setCodeCallback(callback);
                    return;
                }
            }
        }
        // Synchronous failure when the native key pair is empty or unusable, or either PIN
        // derivation is empty.
        callback.onFailure(requestCode, "");
    }

    /**
     * Dropped when no KeyState handler is installed; otherwise the CredentialInfo travels as
     * msg.obj.
     */
    private void sendObjectMessage(int type, quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo object){
        if(callbackHandler!=null){
            Message message = new Message();
            message.what=type;
            message.obj=object;
            callbackHandler.sendMessage(message);
        }
    }

    /**
     * Always posts code 100; failures for the same handler go through sendErrorMessage.
     */
    void sendMapMessage(HashMap<String,String> resultMap){
        if(responseHandler!=null){
            Message message = new Message();
            message.what=100;
            message.obj=resultMap;
            responseHandler.sendMessage(message);
        }
    }

    /**
     * Each setter builds a new handler bound to the calling thread's Looper, replacing the
     * previous one for its callback type.
     */
    private void setListCallback(quatetix.saas.mobileshield.sdk.business.callback.ListCallback listener) {
        this.listHandler = new ListHandler(context, listener);
    }

    private void setObjectCallback(quatetix.saas.mobileshield.sdk.business.callback.ResultCallback listener) {
        this.callbackHandler = new KeyState(context, listener);
    }

    private void setStringCallback(quatetix.saas.mobileshield.sdk.business.callback.MessageCallback listener) {
        this.requsetHandler = new CallbackHandler(context, listener);
    }

    private void setMapCallback(quatetix.saas.mobileshield.sdk.business.callback.MapCallback listener) {
        this.responseHandler = new MapHandler(context, listener);
    }

    private void setCodeCallback(quatetix.saas.mobileshield.sdk.business.callback.CodeCallback listener) {
        this.codeHandler = new CodeHandler(context, listener);
    }

    /**
     * Installs an existing ListHandler instead of building one from a callback.
     */
    private void setListHandler(ListHandler handler) {
        this.listHandler = handler;
    }

    /**
     * Installs an existing KeyState handler instead of building one from a callback.
     */
    private void setObjectHandler(KeyState handler){
        this.callbackHandler=handler;
    }

    /**
     * Encrypts certContent followed by signContent under the first 16 characters of userId, then
     * stores the result through saveDenRandom. It returns only the save result. verifySignature
     * passes the new PIN's encryptUserData value as userId, the recovered stored value as
     * certContent and the Android ID as signContent. This re-creates the layout getDenRandom
     * expects.
     */
    boolean checkCertificate(String keyAlias, String userId, String certContent, String signContent){
        // userId needs at least 16 characters. The encryptUserData values passed here are 32-byte
        // digests in base64, 44 characters in standard Base64.
        String keyStr = SdkStorageUtils.encryptWithKey(certContent + signContent, userId.substring(0,16));
        return SdkStorageUtils.saveDenRandom(context, keyAlias, keyStr, "SM2", 256);
    }

    /**
     * Verifies locally, without native code, that signature is a valid SM2 signature over the
     * 32-byte digest. The signer's public key is taken from the encoded certificate. Empty or
     * wrongly sized input throws SdkException before any parsing.
     */
    public static boolean verifyCertSignature(byte[] certificate, byte[] digest, byte[] signature) throws SdkException{
        if(certificate==null||digest==null||digest.length==0||certificate.length==0||signature==null||signature.length==0){
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if(digest.length!=32){
            throw new SdkException("wrong plaintext length:" + digest.length);
        }
        // Signature layout is r followed by s, 32 bytes each.
        if(signature.length!=64){
            throw new SdkException("wrong signature length: length of SM2 signature ,can't be "
                    + signature.length + ". only can be byte[64], please check length.");
        }
        SmCertificate cert;
        try{
            cert = SmCertificate.parse(certificate);
        }catch(IOException e){
            throw new SdkException("the format of cert is incorrect,please check the format");
        }
        Sm2PublicKey publicKeyInfo;
        try{
            publicKeyInfo = Sm2PublicKey.fromX509Encoded(cert.getPublicKey().getEncoded());
        }catch(IOException e){
            throw new SdkException("key transform NORMAL_ERROR");
        }
        byte[] publicKey = publicKeyInfo.getRawBytes();
        byte[] rBytes = new byte[32];
        byte[] sBytes = new byte[32];
        System.arraycopy(signature, 0, rBytes, 0, 32);
        System.arraycopy(signature, 32, sBytes, 0, 32);
        // Both halves are read as unsigned big-endian integers, so a leading byte of 0x80 or more
        // does not make them negative.
        BigInteger r = ByteUtils.toPositiveBigInteger(rBytes);
        BigInteger s = ByteUtils.toPositiveBigInteger(sBytes);
        // A raw 64-byte key gets the uncompressed point prefix 0x04
        if(publicKey.length==64){
            byte[] fullKey = new byte[65];
            fullKey[0] = 4;
            System.arraycopy(publicKey, 0, fullKey, 1, publicKey.length);
            // Keys of 65 bytes, or any other length, reach decodePoint unchanged; BouncyCastle's
            // decodePoint also accepts compressed encodings.
            publicKey = fullKey;
        }
        Sm2Context sm2 = Sm2Context.getInstance();
        ECPoint point = sm2.curve.decodePoint(publicKey);
        Sm2Result result = new Sm2Result();
        result.r = r;
        result.s = s;
        // sm2Verify stores its recomputed value in result.R. Under the SM2 verification rule the
        // signature holds exactly when that value equals r, which is what the return compares.
        sm2.sm2Verify(digest, point, r, s, result);
        return result.r.equals(result.R);
    }

    /**
     * The native output is a serialized key pair that callers parse with EccKeyPair. Registration
     * flows keep its private half encrypted under the PIN-derived key.
     */
    private byte[] registerClient(){
        return clientRegister(null);
    }

    /**
     * Packs the three server parts into CoSignData with a 256-bit size and serializes it for the
     * native combineSign. Callers pass the getDenRandom value as random and the business private
     * key as privateKey.
     */
    private byte[] combineSignature(byte[] random, byte[] privateKey, byte[] signR, byte[] signS2, byte[] signS3){
        CoSignData coSignData = new CoSignData();
        coSignData.setBits(256);
        coSignData.setR(signR);
        coSignData.setS2(signS2);
        coSignData.setS3(signS3);
        return combineSign(random, privateKey, coSignData.toByteArray());
    }

    /**
     * Concatenates with no separator before hashing. For example, ("1234", "alias") hashes
     * "1234alias", and ("12", "34alias") gives the same result.
     */
    String hashPair(String first, String second){
        return hashString(first + second);
    }

    /**
     * Decrypts with the first 16 characters of key and keeps only the trailing part as long as the
     * current Android ID. A decrypted text shorter than that ID throws
     * StringIndexOutOfBoundsException, and an empty decryption returns "".
     */
    private String decryptDeviceId(String encrypted, String keyAlias, String key){
        String androidId = SdkStorageUtils.getAndroidId(context, keyAlias);
        String decrypted = SdkStorageUtils.decryptWithKey(encrypted, key.substring(0,16));
        if(decrypted!=null&&!decrypted.isEmpty()){
            return decrypted.substring(decrypted.length() - androidId.length(), decrypted.length());
        }
        return "";
    }

    /**
     * Failure counterpart of sendMapMessage: code 101 with the error code in arg1.
     */
    void sendErrorMessage(int code, String error){
        if(responseHandler!=null){
            Message message = new Message();
            message.what=101;
            message.obj=error;
            message.arg1=code;
            responseHandler.sendMessage(message);
        }
    }

    /**
     * Callers pass (alias, encryptUserData value, base64 private key, Android ID, server
     * signature). The server signature is saved through savePubKey. The private key followed by
     * the Android ID is encrypted under the first 16 characters of the second argument and saved
     * through saveDenRandom. Both saves always run; the result is true only if both succeed.
     */
    private boolean checkCertAndSignature(String keyAlias,String userId,String crt,String signed,String deviceId){
        boolean res1 = SdkStorageUtils.savePubKey(context,keyAlias,deviceId, "SM2", 256);
        String keyStr = SdkStorageUtils.encryptWithKey(crt + signed, userId.substring(0,16));
        boolean res2 = SdkStorageUtils.saveDenRandom(context, keyAlias, keyStr, "SM2", 256);
        return res1&&res2;
    }

    /**
     * Forwards the arguments crosswise: key becomes the native call's second argument and data its
     * first. verifySm2Signature and verifyStoredSignature rely on this to put the key structure
     * first.
     */
    private boolean verifyNative(byte[] key, byte[] data, byte[] signature){
        return verify(data, key, signature);
    }

    /**
     * The native output is a serialized business key pair that callers parse with EccKeyPair
     * before signing or certificate requests.
     */
    private byte[] clientBusinessData(){
        return clientBusiness(null);
    }

    // SM3 digest of the UTF-8 bytes
    private String hashString(String input){
        // Hashes the UTF-8 bytes into a 32-byte buffer, the SM3 digest size, then base64-encodes
        // it. The same input always gives the same string, which lets the server and the local
        // store recognise a PIN again.
        byte[] bytes = input.getBytes(Charset.forName("utf-8"));
        byte[] digest = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        sm3.update(bytes, 0, bytes.length);
        sm3.doFinal(digest, 0);
        return SdkStorageUtils.base64Encode(digest);
    }

    /**
     * Reads the stored map for keyAlias, decrypts its DenrandomSM2256 entry with the first 16
     * characters of userData, and checks the text ends with this device's Android ID. It then
     * returns the part before that suffix: the base64 private key saved by checkCertAndSignature
     * or checkCertificate. For example, text "QUJD" plus ID "a1b2" returns "QUJD". Any failure
     * returns "".
     */
    final String getDenRandom(String keyAlias, String userData){
        HashMap<String,String> map = SdkStorageUtils.getDenRandomEntries(context, keyAlias, "SM2", 256);
        String androidId = SdkStorageUtils.getAndroidId(context, keyAlias);
        if(map!=null){
            // userData must have at least 16 characters; the callers pass encryptUserData output.
            String decrypted = SdkStorageUtils.decryptWithKey(map.get("DenrandomSM2256"), userData.substring(0,16));
            if(decrypted!=null&&!decrypted.isEmpty()){
                // A decrypted text shorter than the Android ID throws
                // StringIndexOutOfBoundsException before the comparison.
                if(androidId.equals(decrypted.substring(decrypted.length() - androidId.length(), decrypted.length()))){
                    return decrypted.substring(0, decrypted.length() - androidId.length());
                }
                return "";
            }
            return "";
        }
        return "";
    }

    /**
     * Called only with null, through clientBusinessData.
     */
    private native byte[] clientBusiness(byte[] data);

    /**
     * Callers pass the stored value from getDenRandom first and the ciphertext laid out as two
     * 32-byte coordinates, a 32-byte hash and the remaining bytes second. The result is what they
     * send to the server.
     */
    private native byte[] clientDecrypt(byte[] data, byte[] key);

    /**
     * Called only with null, through registerClient.
     */
    private native byte[] clientRegister(byte[] data);

    /**
     * Receives the serialized CoSignData built by combineSignature as its third argument.
     */
    private native byte[] combineSign(byte[] random, byte[] privateKey, byte[] serverSign);

    /**
     * Callers pass the serialized EccPublicKeyInfo first and the plaintext second.
     */
    private native byte[] encrypt(byte[] data, byte[] key);

    /**
     * Reached only through verifyNative, which puts the key structure first and the 32-byte hash
     * second.
     */
    private native boolean verify(byte[] data, byte[] key, byte[] signature);

    /**
     * Hashes username, "0" and password when the pin_process resource is true or cannot be read.
     * Otherwise it hashes the Android ID for password followed by password. Callers pass the PIN
     * as username and the alias as password. For example, ("1234", "alias") hashes "12340alias",
     * so the result differs from hashPair("1234", "alias").
     */
    public String encryptUserData(String username, String password){
        boolean configured = true;
        try{
            configured = context.getResources().getBoolean(R.bool.pin_process);
        }catch(Exception e){}
        String mixedStr = configured?(username+"0"+password):(SdkStorageUtils.getAndroidId(context,password)+password);
        return hashString(mixedStr);
    }

    /**
     * Succeeds only when three things agree: the locally stored value for keyAlias, the keyValue
     * the server reports for the same alias, and hasKeyFiles. It then returns the local value. Any
     * mismatch throws an empty BusinessException.
     */
    public String fetchPinData(String keyAlias, String uid, String token) throws quatetix.saas.mobileshield.sdk.business.network.BusinessException{
        try{
            if(SdkStorageUtils.isNullOrEmpty(uid)||SdkStorageUtils.isNullOrEmpty(keyAlias))throw new Exception("parameterIsEmptyOrNull");
            HashMap<String,String> valueMap = SdkStorageUtils.getPubKeyEntries(context, keyAlias, "SM2", 256);
            String pinProvided = (valueMap!=null)?valueMap.get("PUBKEYSM2256"):null;
            if(SdkStorageUtils.isNullOrEmpty(pinProvided))throw new quatetix.saas.mobileshield.sdk.business.network.BusinessException("");
            quatetix.saas.mobileshield.sdk.postinfo.service.cert.CertServiceImpl certService = new quatetix.saas.mobileshield.sdk.postinfo.service.cert.CertServiceImpl(context,uid,token);
            // Applies the headers from setExtraParams, which may still be null, before the
            // blocking getKeyInfo call.
            certService.setExtraParams(headers);
            String pinHost = certService.getKeyInfo(keyAlias, 256, "SM2").info.keyValue;
            if(!pinProvided.equals(pinHost)){
                throw new quatetix.saas.mobileshield.sdk.business.network.BusinessException("");
            }
            boolean files = SdkStorageUtils.hasKeyFiles(context, keyAlias, "SM2", 256);
            if(!files)throw new quatetix.saas.mobileshield.sdk.business.network.BusinessException("");
            return pinProvided;
        }catch(Throwable throwable){
            // Rethrows the original throwable unchanged, so the plain Exception for empty
            // parameters also escapes although only BusinessException is declared.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Registers a fresh native key pair with the server and keeps the result. The public key and
     * PIN hash go out through the blocking registerDeviceSm2. The returned signature and the
     * private key, encrypted under the PIN-derived key, are saved by checkCertAndSignature. It
     * returns the server's signature; every failure throws.
     */
    public String requestSignature(String url, String appTag, String deviceId, String version, String userName, String pin)
            throws BusinessException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(userName) || SdkStorageUtils.isNullOrEmpty(pin)) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            /**step 1: 获取密钥对 */
            byte[] keyPair_Bytes = registerClient();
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
            String str_pin = hashPair(pin, userName);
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
            // Mapping into checkCertAndSignature: userName as alias, the encryptUserData value as
            // key source, the private key and Android ID as stored text, and the server signature
            // as the savePubKey value.
            if (!checkCertAndSignature(userName, enc_pin_str, str_prikey, HashInfo, preSignature)) {
                throw new BusinessException("");
            }
            return preSignature;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a certificate request from the stored public key and has the server co-sign its
     * 32-byte value. The merged signature goes back into the request object, and the resulting
     * bytes are returned in base64. Every failure throws.
     */
    public String requestCertificate(String url, String appTag, String deviceId, String medthodName, String userName, String pin, String algName)
            throws BusinessException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(userName) || SdkStorageUtils.isNullOrEmpty(deviceId) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(medthodName) ||
                    SdkStorageUtils.isNullOrEmpty(algName)) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            /**1.1 判断算法是否支持*/
            if (!"SM3".equals(algName)) {
                throw new Exception("" + algName + " not supported");
            }
            HashMap<String, String> pubKeyEntries = SdkStorageUtils.getPubKeyEntries(this.context, userName, "SM2", 256);
            String tcert = null;
            String cert = pubKeyEntries != null ? pubKeyEntries.get("PUBKEYSM2256") : null;
            if (cert == null || cert.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] certbytes = SdkStorageUtils.base64Decode(cert);
            if (certbytes == null) {
                throw new BusinessException("");
            }
            // The stored entry is read as raw public-key bytes.
            Sm2PublicKey publicKey = Sm2PublicKey.fromRaw(certbytes);
            a.d.a.a.b_2 certRequest = null;
            try {
                // IOException or IllegalArgumentException from building the request leaves it
                // null, which throws an empty BusinessException.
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
            // The value sent for co-signing must be exactly 32 bytes; any other length throws with
            // the actual length in the message.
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
            String str_pin = hashPair(pin, userName);
            String enc_pin_str = encryptUserData(pin, userName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                throw new BusinessException("");
            }

            // Blocking request. pin and userName play the PIN and alias roles in the two
            // derivations above, and the Android ID for userName goes along.
            ReplyEnvelope reply = new ApiClient(context)
                    .signSm2(url, appTag, deviceId, userName, str_plaintext, str_pin, str_businessKey,
                            SdkStorageUtils.getAndroidId(context, userName));
            //获取并将数据解密
            String sign_str = getDenRandom(userName, enc_pin_str);
            byte[] encsign_bytes = SdkStorageUtils.base64Decode(sign_str);
            if (SdkStorageUtils.isNullOrEmpty(sign_str) || encsign_bytes == null || encsign_bytes.length == 0) {
                throw new BusinessException("");
            }

            ResponseData.ResponseInfo responseInfo = reply.Data.responseInfo;
            String cipher = responseInfo.signR;
            String ksenc = responseInfo.signS2;
            String ivc = responseInfo.signS3;
            if (cipher == null || ksenc == null || ivc == null || cipher.isEmpty() || ksenc.isEmpty() || ivc.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] cipher_bytes = SdkStorageUtils.base64Decode(cipher);
            byte[] ksenc_bytes = SdkStorageUtils.base64Decode(ksenc);
            byte[] iv_bytes = SdkStorageUtils.base64Decode(ivc);
            if (cipher_bytes == null || cipher_bytes.length == 0 || ksenc_bytes == null || ksenc_bytes.length == 0 || iv_bytes == null || iv_bytes.length == 0) {
                throw new BusinessException("");
            }
            // Same merge as coSign: the stored value, the business private key and the three
            // server parts.
            byte[] data_bytes = combineSignature(encsign_bytes, private_key, cipher_bytes, ksenc_bytes, iv_bytes);
            if (data_bytes == null || data_bytes.length == 0) {
                throw new BusinessException("");
            }
            // The merged signature goes through CryptoUtils.decodeBytes into the request object.
            // The base64 of its d() output becomes the returned string.
            certRequest.b(CryptoUtils.decodeBytes(data_bytes));

            try {
                tcert = SdkStorageUtils.base64Encode(certRequest.d());
            } catch (Exception e) {
            }
            if (SdkStorageUtils.isNullOrEmpty(tcert)) {
                throw new BusinessException("");
            }
            return tcert;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Co-signs a 32-byte hash with the server and returns the merged signature in base64. Here
     * userName plays the PIN role and medthodName the alias role in every derivation and lookup.
     */
    public String signDigest(String url, String appTag, String deviceId, String medthodName, String userName, byte[] hash)
            throws BusinessException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(medthodName) || SdkStorageUtils.isNullOrEmpty(userName) ||
                    hash == null || hash.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            /**1.1 plaintext 校验 */
            if (hash.length != 32) {
                // Only exactly 32 bytes are accepted; the value is sent base64 encoded without
                // further wrapping.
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
            String str_pin = hashPair(userName, medthodName);
            String enc_pin_str = encryptUserData(userName, medthodName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                throw new BusinessException("");
            }

            ReplyEnvelope reply = new ApiClient(context)
                    .signSm2(url, appTag, deviceId, medthodName, str_hashed, str_pin, str_businessKey,
                            SdkStorageUtils.getAndroidId(context, medthodName));
            //获取并将数据解密
            String enc_signature = getDenRandom(medthodName, enc_pin_str);
            byte[] encsign_bytes = SdkStorageUtils.base64Decode(enc_signature);
            if (SdkStorageUtils.isNullOrEmpty(enc_signature) || encsign_bytes == null || encsign_bytes.length == 0) {
                throw new BusinessException("");
            }

            ResponseData.ResponseInfo responseInfo = reply.Data.responseInfo;
            String ss = responseInfo.signR;
            String ss0 = responseInfo.signS2;
            String ss1 = responseInfo.signS3;
            if (ss == null || ss0 == null || ss1 == null || ss.isEmpty() || ss0.isEmpty() || ss1.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] cipher_bytes = SdkStorageUtils.base64Decode(ss);
            byte[] ksenc_bytes = SdkStorageUtils.base64Decode(ss0);
            byte[] iv_bytes = SdkStorageUtils.base64Decode(ss1);
            if (cipher_bytes == null || cipher_bytes.length == 0 || ksenc_bytes == null || ksenc_bytes.length == 0 || iv_bytes == null || iv_bytes.length == 0) {
                throw new BusinessException("");
            }
            byte[] data_bytes = combineSignature(encsign_bytes, private_key, cipher_bytes, ksenc_bytes, iv_bytes);
            if (data_bytes == null || data_bytes.length == 0) {
                throw new BusinessException("");
            }
            // The merged signature is returned without going through any envelope.
            return SdkStorageUtils.base64Encode(data_bytes);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 设置额外参数
     *
     * @param headers 需要设置的额外参数
     * @return 当前实例
     */
    public RequestMethodSM2 setExtraParams(Map<String, String> headers) {
        // Keeps the caller's map by reference, so later changes to it affect later requests.
        // Returns this for chaining.
        this.headers = headers;
        return this;
    }

    /**
     * Asynchronous form of requestCertificate, except the subject is parsed as an X.500 name.
     * Empty parameters, a wrong algorithm and a bad request value throw. Missing stored data or
     * keys reach callback.onError directly. Replies after dispatch reach the callback through
     * sendStringMessage.
     */
    public void requestCertificateAsync(String url, String appTag, String deviceId, String medthodName, String userName, String pin, String algName,
            MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(userName) || SdkStorageUtils.isNullOrEmpty(deviceId) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || callback == null ||
                    SdkStorageUtils.isNullOrEmpty(medthodName) || SdkStorageUtils.isNullOrEmpty(algName)) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            /**1.1 判断算法是否支持*/
            if (!"SM3".equals(algName)) {
                throw new Exception("" + algName + " not supported");
            }
            HashMap<String, String> pubKeyEntries = SdkStorageUtils.getPubKeyEntries(this.context, userName, "SM2", 256);
            String cert = pubKeyEntries != null ? pubKeyEntries.get("PUBKEYSM2256") : null;
            if (cert == null || cert.isEmpty()) {
                callback.onError("");
                return;
            }
            byte[] certbytes = SdkStorageUtils.base64Decode(cert);
            if (certbytes == null) {
                callback.onError("");
                return;
            }
            Sm2PublicKey publicKey = Sm2PublicKey.fromRaw(certbytes);
            a.d.a.a.b_2 certRequest;
            try {
                // medthodName must parse as an X.500 distinguished name. A parse failure throws
                // IllegalArgumentException, which is caught here and ends in onError.
                certRequest = a.d.a.a.b_2.a(new X500Name(medthodName), algName, publicKey);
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
            // Unlike the neighbouring checks, these two failures throw instead of calling onError.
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
            final String str_pin = hashPair(pin, userName);
            final String enc_pin_str = encryptUserData(pin, userName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                callback.onError("");
                return;
            }

            // A final copy so the anonymous callback can use the request object after this method
            // returns.
            final a.d.a.a.b_2 csr = certRequest;
            new CertRequestSender(context).sendSm2Sign(url, appTag, deviceId, userName, str_plaintext, str_pin, str_businessKey,
                    SdkStorageUtils.getAndroidId(context, userName),
                    (Object) new ObjectCallback() {
                        @Override
                        public void onObject(Object t) {
                            // 100 表示成功，101 表示失败
                            String enc_signature = getDenRandom(userName, enc_pin_str);
                            byte[] encsign_bytes = SdkStorageUtils.base64Decode(enc_signature);
                            if (SdkStorageUtils.isNullOrEmpty(enc_signature) || encsign_bytes == null || encsign_bytes.length == 0) {
                                sendStringMessage(101, "");
                                return;
                            }
                            ResponseData.ResponseInfo responseInfo = ((ReplyEnvelope) t).Data.responseInfo;
                            String ss = responseInfo.signR;
                            String ss0 = responseInfo.signS2;
                            String ss1 = responseInfo.signS3;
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
                            byte[] data_bytes = combineSignature(encsign_bytes, private_key, cipher_bytes, ksenc_bytes, iv_bytes);
                            if (data_bytes == null || data_bytes.length == 0) {
                                sendStringMessage(101, "");
                                return;
                            }

                            // The merged signature goes through CryptoUtils.decodeBytes into the
                            // request object, as in requestCertificate.
                            csr.b(CryptoUtils.decodeBytes(data_bytes));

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
                        public void onRecord(SignedEnvelope.EnvelopeBody body) {
                            sendStringMessage(101, body.message);
                        }
                    });
            // Installed after dispatch; only replies arriving after this assignment reach the
            // callback.
            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Asynchronous form of requestSignature. Key and PIN failures call onError directly. Once the
     * server replies, the result is saved through checkCertAndSignature and the signature is
     * reported with code 100. A failed save reports 101.
     */
    public void requestSignatureAsync(String url, String appTag, String deviceId, String version, String userName, String pin,
            MessageCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) || SdkStorageUtils.isNullOrEmpty(userName) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            /**step 1: 获取密钥对 */
            byte[] keyPair_Bytes = registerClient();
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
            // Final so the anonymous callback can store the private key after the reply arrives.
            final String str_prikey = SdkStorageUtils.base64Encode(keypair.getPrivateKey());
            String str_pubkey = SdkStorageUtils.base64Encode(keypair.getPublicKey().toBytes());

            /**1.2 pin 编码 */
            final String HashInfo = SdkStorageUtils.getAndroidId(context, userName);
            String str_pin = hashPair(pin, userName);
            final String enc_pin_str = encryptUserData(pin, userName);
            if (SdkStorageUtils.isNullOrEmpty(str_pin) || SdkStorageUtils.isNullOrEmpty(enc_pin_str)) {
                callback.onError("");
                return;
            }

            /**step 2: 上报用户公钥数据，获取预签名 */
            new CertRequestSender(context).sendSm2Register(url, appTag, deviceId, version, userName, str_pin,
                    str_pubkey, HashInfo, (Object) new ObjectCallback() {
                        @Override
                        public void onObject(Object t) {
                            String preSignature = ((ReplyEnvelope) t).Data.responseInfo.signature;
                            if (preSignature == null || preSignature.isEmpty()) {
                                sendStringMessage(101, "");
                                return;
                            }
                            // Same argument mapping as in requestSignature. Only when both saves
                            // succeed is the server signature reported.
                            if (checkCertAndSignature(userName, enc_pin_str, str_prikey, HashInfo, preSignature)) {
                                sendStringMessage(100, preSignature);
                            } else {
                                sendStringMessage(101, "");
                            }
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody body) {
                            sendStringMessage(101, body.message);
                        }
                    });
            setStringCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Signs the first base64 digest of list through coSignWithCertificate and hands a collector
     * the remaining inputs and the shared result map. The list must hold 1 to 20 entries, and
     * hashAlg must be "SM3".
     */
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
            if (!"SM3".equals(hashAlg)) {
                throw new Exception("signPKCS7_SM2:hashAlg " + hashAlg + " not supported");
            }
            // Single-element array and map given to the collector so it can share and update state
            // across replies.
            final boolean[] flag = {false};
            final HashMap<String, String> res = new HashMap<>(list.size());
            // Only the first entry is decoded here; an empty decoding reports onCodeMessage(0, "")
            // synchronously and sends nothing.
            byte[] digest = SdkStorageUtils.base64Decode(list.get(0));
            if (digest == null || digest.length == 0) {
                callback.onCodeMessage(0, "");
                return;
            }
            // 从第一条开始逐条处理，结果由收集器汇总
            coSignWithCertificate(0, url, appTag, deviceId, medthodName,
                    userName, digest, algName, hashAlg,
                    new Sm2EncryptCollector(this, res, list, flag, url, appTag, deviceId,
                            medthodName, userName, algName, hashAlg));
            // coSignWithCertificate has already installed the collector's code handler; this
            // installs the map handler for the caller's MapCallback.
            setMapCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends a list of SessionInfo items for server-side batch decryption and reports the returned
     * list. userName plays the PIN and previousSig the alias in hashPair and the Android ID
     * lookup. userName is not checked, so a null value enters the hash as the text "null".
     */
    public void decryptBatchAsync(String url, String appTag, String deviceId, String previousSig, String userName,
            List<SessionInfo> list2, ListCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(url) ||
                    SdkStorageUtils.isNullOrEmpty(previousSig) || callback == null ||
                    list2 == null || list2.size() == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            String str_pin = hashPair(userName, previousSig);
            if (SdkStorageUtils.isNullOrEmpty(str_pin)) {
                callback.onFailure("");
                return;
            }

            new CertRequestSender(context).sendSm2BatDecData(url, appTag, deviceId, previousSig, str_pin, list2,
                    SdkStorageUtils.getAndroidId(context, previousSig), new ObjectCallback() {
                        @Override
                        public void onObject(Object t) {
                            List<SessionInfo> bxCipherDecObjs = ((ReplyEnvelope) t).Data.bxCipherDecObjs;
                            // A null or empty returned list is reported as failure with an empty
                            // text.
                            if (bxCipherDecObjs != null && !bxCipherDecObjs.isEmpty()) {
                                sendListMessage(100, bxCipherDecObjs);
                            } else {
                                sendListMessage(101, "");
                            }
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody body) {
                            sendListMessage(101, body.message);
                        }
                    });
            setListCallback(callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Co-signs the first base64 entry of list through coSign and hands Sm2Collector the rest.
     * Entries must be 32 bytes, and the list may hold at most 20.
     */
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
            // A first entry that is not 32 bytes reports onCodeMessage(0, "") synchronously and
            // installs no handler.
            if (plaintext.length != 32) {
                mapCallback.onCodeMessage(0, "");
            } else {
                // Mapping into coSign: url as account, appTag as uid, deviceId as token,
                // previousSig as alias, userName as PIN.
                coSign(0, url, appTag, deviceId, previousSig, userName,
                        plaintext, new Sm2Collector(this, res,
                                list, flag, url, appTag, deviceId, previousSig, userName));
                setMapCallback(mapCallback);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Registers a fresh native key pair through sendSm2RegistCert. The key and PIN are saved by
     * checkCertAndSignature, and a CredentialInfo built from the reply is reported. Every failure
     * produces a CredentialInfo whose name is "" or the server message. Failures before the
     * request go straight to onRejected on the calling thread.
     */
    public void sendSecureRequest(String appId, String deviceId, String token, String account, String pinCode, OperationRequest operationRequest, ResultCallback callback) {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(account) || SdkStorageUtils.isNullOrEmpty(pinCode) || callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            byte[] data = registerClient();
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
                // Android ID for account. It is sent to the server and becomes the suffix stored
                // with the private key.
                String uuid = SdkStorageUtils.getAndroidId(context, account);

                final String pin = hashPair(pinCode, account);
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

                        // Same argument mapping as requestSignature; a failed save is reported as
                        // a rejection even though the server accepted the registration.
                        if (!checkCertAndSignature(account, userSign, userPriKey, uuid, signature)) {
                            CredentialInfo result = new CredentialInfo();
                            result.name = "";
                            sendObjectMessage(101, result);
                            return;
                        }

                        // Success fields: name takes Data.result, secret takes Data.msg, token
                        // takes the response token, and expiry holds the server signature.
                        CredentialInfo Credential = new CredentialInfo();
                        Credential.name = replaySignedWholeObject.Data.result;
                        Credential.secret = replaySignedWholeObject.Data.msg;
                        Credential.token = replaySignedWholeObject.Data.responseInfo.token;
                        Credential.expiry = signature;
                        sendObjectMessage(100, Credential);
                    }

                    @Override
                    public void onRecord(SignedEnvelope.EnvelopeBody envelopeBody) {
                        // Server refusal: name carries the message and secret the error code.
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
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Passes pinCode to sendSm2GenCertFjjh as given, without hashPair, together with certInfo and
     * the Android ID. It reports the returned token, or failure when it is empty.
     */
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
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends the update request with pinCode as given. pinCode is not checked and may be null. Any
     * accepted reply reports an empty string.
     */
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
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decrypts a digital envelope jointly with the server, choosing the parsing scheme from the
     * account's prefix. Both schemes follow the same chain: the stored value and a ciphertext go
     * to clientDecrypt, the result goes to the server, and combineDecrypt merges the reply. The
     * merged key then decrypts data with AES or SM4, and a 32-byte key is reported in base64.
     * Parse failures throw; later failures report 101.
     */
    public void decryptResponse(String appId, String deviceId, String token, @NonNull String account, @NonNull  String pinCode, @NonNull byte[] envelope, int keyAlg, int pad, byte[] iv, @NonNull  MessageCallback callback) throws IOException {
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(account) || callback == null || envelope == null || envelope.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            // extractUserId throws for accounts without the underscore prefix; any code other than
            // the two handled ones reaches the final else and throws.
            String userId = extractUserId(account);
            if (userId.equals("10001")){
                // Expected layout: a sequence whose element 1 is a sequence of two integers and
                // two octet strings, and whose element 3 is a bit string. Wrong types throw
                // ClassCastException, which the outer catch rethrows.
                ASN1InputStream asnInput = new ASN1InputStream(envelope);
                ASN1Sequence asnSequence = (ASN1Sequence) asnInput.readObject();

                ASN1Sequence asnEphPoint = (ASN1Sequence) asnSequence.getObjectAt(1);
                ASN1BitString genKeyEncrypted = (ASN1BitString) asnSequence.getObjectAt(3);
                byte[] protectedKey = genKeyEncrypted.getBytes();
                if (protectedKey == null || protectedKey.length == 0) {
                    throw new Exception("parse digital envelope error.");
                }

                //提取临时公钥
                ASN1Integer bcECPublicKeyX = (ASN1Integer)asnEphPoint.getObjectAt(0);
                ASN1Integer bcECPublicKeyY = (ASN1Integer)asnEphPoint.getObjectAt(1);
                ASN1OctetString mac = (DEROctetString) asnEphPoint.getObjectAt(2);
                ASN1OctetString iv0 = (DEROctetString) asnEphPoint.getObjectAt(3);

                //构造sm2的cipher结构
                byte [] sm2CipherBytes = new byte[32 + 32 + 32 + iv0.getOctets().length];
                System.arraycopy(ByteUtils.toFixed32Bytes(bcECPublicKeyX.getValue()),0, sm2CipherBytes, 0, 32);
                System.arraycopy(ByteUtils.toFixed32Bytes(bcECPublicKeyY.getValue()),0, sm2CipherBytes, 32, 32);
                System.arraycopy(mac.getOctets(),0, sm2CipherBytes, 64, 32);
                System.arraycopy(iv0.getOctets(),0, sm2CipherBytes, 96, iv0.getOctets().length);

                final String pin = hashPair(pinCode, account);
                final String sk = encryptUserData(pinCode, account);
                // The non-short-circuit | evaluates both checks; the outcome is the same as with
                // ||.
                if (SdkStorageUtils.isNullOrEmpty(pin) | SdkStorageUtils.isNullOrEmpty(sk)) {
                    callback.onError("");
                    return;
                }

                // Stored value for account unlocked with the PIN; it is empty for a wrong PIN or a
                // foreign Android ID.
                String certPem = getDenRandom(account, sk);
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

                        // The same buffer sent to clientDecrypt is reused here, captured by the
                        // callback, so both native steps see identical ciphertext.
                        byte[] decryptData2 = combineDecrypt(decryptData1, sm2CipherBytes);
                        if (decryptData2 == null || decryptData2.length == 0) {
                            sendStringMessage(101, "");
                            return;
                        }
                        byte[] clear = null;

                        // Checked only after the server round trip, so invalid values still cost a
                        // request. pad 48 selects ECB and 49 selects CBC with iv. keyAlg 64
                        // selects the AES routines and 65 the SM4 routines, matching 0x30/0x31 and
                        // 0x40/0x41 in the other methods' docs.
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
                                    // The protected key bytes and the merged result from
                                    // combineDecrypt go to the routine selected by keyAlg and pad;
                                    // any exception leaves clear null, reported as 101.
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
                            // clear must be DER: its element 2 is an octet string whose content is
                            // another sequence, and that sequence's element 1 integer is the key.
                            ASN1Sequence asnseq = (ASN1Sequence) new ASN1InputStream(clear).readObject();

                            ASN1OctetString bcDecryptedKey = (DEROctetString) asnseq.getObjectAt(2);
                            byte[] TransportKey = bcDecryptedKey.getOctets();
                            ASN1Sequence asnseq_in = (ASN1Sequence) new ASN1InputStream(TransportKey).readObject();

                            ASN1Integer bcECPublicKeyX1 = (ASN1Integer) asnseq_in.getObjectAt(1);
                            // BouncyCastle's asUnsignedByteArray left-pads the value with zeros to
                            // exactly 32 bytes.
                            tmp = BigIntegers.asUnsignedByteArray(32, bcECPublicKeyX1.getValue());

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
                // Layout for this scheme: a 4-byte little-endian length L, then L bytes of
                // encrypted key data, then the ciphertext for clientDecrypt. The ciphertext holds
                // a 96-byte head and a tail.
                if (envelope.length <= 4) {
                    throw new Exception("parameter error.");
                }
                //前4字节为第一段的长度
                byte[] digtalVec1 = Arrays.copyOf(envelope, 4);
                int digtalVec1Len = SdkStorageUtils.bytesToIntLittleEndian(digtalVec1);
                // Requires L above 0, L below the total minus 100, and both L and the tail (total
                // minus L minus 100) multiples of 16. For example, a 148-byte envelope with L = 32
                // passes (32 < 48, tail 16). The first part is bytes 4 to 35, and the remaining
                // 112 bytes form the second part.
                if (digtalVec1Len <= 0 || digtalVec1Len >= envelope.length - 4 - 96 || (envelope.length - digtalVec1Len - 4 - 96) % 16 != 0 || (digtalVec1Len % 16 != 0)) {
                    throw new Exception("parameter error.");
                }
                byte[] digtalVec01 = new byte[digtalVec1Len];
                System.arraycopy(envelope, 4, digtalVec01, 0, digtalVec1Len);

                byte[] digtalVec02 = new byte[envelope.length - 4 - digtalVec1Len];
                System.arraycopy(envelope, 4 + digtalVec1Len, digtalVec02, 0, envelope.length - 4 - digtalVec1Len);

                final String pin = hashPair(pinCode, account);
                final String sk = encryptUserData(pinCode, account);
                if (SdkStorageUtils.isNullOrEmpty(pin) | SdkStorageUtils.isNullOrEmpty(sk)) {
                    callback.onError("");
                    return;
                }

                String certPem = getDenRandom(account, sk);
                if (certPem.isEmpty()) {
                    callback.onError("");
                    return;
                }

                // Only the second part goes to the native step and the server. The first part is
                // kept for the symmetric decryption after the reply.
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
                                    // Here the envelope's first part is what gets decrypted, where
                                    // the other scheme uses the bit string from the ASN.1
                                    // structure.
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
                                    // This scheme's SM4 path calls the Flagged variants, while its
                                    // AES path uses the same routines as the other scheme.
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
                            ASN1Sequence asnseq = (ASN1Sequence) new ASN1InputStream(clear).readObject();

                            // In this scheme the key is element 3 of the decrypted sequence, taken
                            // as octets and required to be exactly 32 bytes, with no padding or
                            // trimming.
                            ASN1OctetString bcDecryptedKey = (ASN1OctetString) asnseq.getObjectAt(3);
                            tmp = bcDecryptedKey.getOctets();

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
                // Any prefix other than the two handled codes ends here.
                throw new Exception("unknown CA error.");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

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
        // Lombok's @SneakyThrows lets these plain Exceptions leave the method without a throws
        // clause. Every validation message is empty or just the offending length.
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || pubb == null || pubb.length == 0 || callback == null || priv == null || priv.length == 0) {
            throw new Exception("");
        }

        // The private key must be 32 bytes and the public key 64 bytes, the raw coordinate pair
        // without a prefix byte.
        if (priv.length != 32) {
            throw new Exception("" + priv.length);
        }

        if(pubb.length != 64){
            throw new Exception("" + pubb.length + "");
        }

        CertRequestSender sender = new CertRequestSender(context);
        String publicKey = SdkStorageUtils.base64Encode(pubb);
        String privateKey = SdkStorageUtils.base64Encode(priv);

        // Both keys go to sendSm2Verify base64 encoded, together with the Android ID for user. Any
        // accepted reply reports an empty string.
        sender.sendSm2Verify(appId, token, session, user, privateKey, publicKey, SdkStorageUtils.getAndroidId(context, user), new ObjectCallback() {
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
        // Decrypts oc in two stages. First, jointly with the server, the DER ciphertext t1 yields
        // a symmetric key that decrypts cipk. The first 32 bytes of that result then serve as the
        // key for CryptoUtils.sm2Decrypt of oc. Validation failures throw, local key failures call
        // onError, and later failures report 101.
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || callback == null ||
                t1 == null || t1.length == 0 || cipk == null || cipk.length == 0 || oc == null || oc.length == 0) {
            throw new Exception("");
        }
        // Written as 65 + 32, so any t1 shorter than 97 bytes is rejected before parsing.
        if (t1.length < 65 + 32) {
            throw new Exception("");
        }

        ASN1InputStream reader = new ASN1InputStream(t1);
        ASN1Sequence sequence = (ASN1Sequence) reader.readObject();
        ASN1Integer xCoord = (ASN1Integer) sequence.getObjectAt(0);
        ASN1Integer yCoord = (ASN1Integer) sequence.getObjectAt(1);
        ASN1OctetString hash = (DEROctetString) sequence.getObjectAt(2);
        ASN1OctetString cipherText = (DEROctetString) sequence.getObjectAt(3);

        // Same layout as the other envelope methods: x, y, the first 32 bytes of the hash octets,
        // then the remaining ciphertext octets.
        byte[] dest = new byte[96 + cipherText.getOctets().length];

        System.arraycopy(ByteUtils.toFixed32Bytes(xCoord.getValue()), 0, dest, 0, 32);
        System.arraycopy(ByteUtils.toFixed32Bytes(yCoord.getValue()), 0, dest, 32, 32);
        System.arraycopy(hash.getOctets(), 0, dest, 64, 32);
        System.arraycopy(cipherText.getOctets(), 0, dest, 96, cipherText.getOctets().length);
        final byte[] C1 = dest;

        // dev plays the PIN role and user the alias in both derivations.
        String pinData = hashPair(dev, user);
        String userData = encryptUserData(dev, user);
        if(SdkStorageUtils.isNullOrEmpty(pinData) | SdkStorageUtils.isNullOrEmpty(userData)){
            callback.onError("");
            return;
        }

        String signature = getDenRandom(user, userData);
        if (!signature.isEmpty()) {
            byte[] dest2 = clientDecrypt(SdkStorageUtils.base64Decode(signature), C1);
            if(dest2 != null && dest2.length != 0){
                signature = SdkStorageUtils.base64Encode(dest2);

                CertRequestSender sender = new CertRequestSender(context);
                sender.sendSm2DataDec(appId, token, session, user, pinData, signature, SdkStorageUtils.getAndroidId(context, user), new ObjectCallback() {
                    @Override
                    public void onObject(Object obj) {
                        ReplyEnvelope reply = (ReplyEnvelope) obj;
                        ResponseData.ResponseInfo info = reply.Data.responseInfo;
                        String cipher = info.cipherText;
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
                        // Values other than 0x30/0x31 and 0x40/0x41 skip every branch, leaving ak
                        // null, which is reported as 101.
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
                                    // Only the first 32 bytes of the decrypted key are kept. ak is
                                    // cleared so that a failing sm2Decrypt yields null and a 101
                                    // instead of the intermediate key.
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
                // clientDecrypt returned nothing; reported directly on the calling thread.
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
        // Co-signs exactly 32 bytes with the server and reports the merged signature in base64.
        // dev plays the PIN role and user the alias, as in postKeyedData.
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

        if (keyPair == null || keyPair.getPublicKey().toBytes() == null || keyPair.getPublicKey().toBytes().length == 0 || keyPair.getPrivateKey() == null || keyPair.getPrivateKey().length == 0) {
            callback.onError("");
            return;
        }

        final String publicKey = SdkStorageUtils.base64Encode(keyPair.getPublicKey().toBytes());
        final byte[] privateKey = keyPair.getPrivateKey();

        String pinData = hashPair(dev, user);
        String userData = encryptUserData(dev, user);
        if(SdkStorageUtils.isNullOrEmpty(pinData) | SdkStorageUtils.isNullOrEmpty(userData)){
            callback.onError("");
            return;
        }

        CertRequestSender sender = new CertRequestSender(context);
        // Same request shape as coSign: user as alias, the encoded data, the PIN hash, the
        // business public key and the Android ID for user.
        sender.sendSm2Sign(appId, token, session, user, encodedData, pinData, publicKey, SdkStorageUtils.getAndroidId(context, user), (Object) new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                // The stored value is read only in the reply handler, with the encryptUserData
                // value computed before dispatch.
                String signature = getDenRandom(user, userData);
                byte[] signatureBytes = SdkStorageUtils.base64Decode(signature);
                if (SdkStorageUtils.isNullOrEmpty(signature) || signatureBytes == null || signatureBytes.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                ReplyEnvelope reply = (ReplyEnvelope) obj;
                ResponseData.ResponseInfo info = reply.Data.responseInfo;
                String head = info.signR;
                String body = info.signS2;
                String tail = info.signS3;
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

                byte[] plain = combineSignature(signatureBytes, privateKey, headBytes, bodyBytes, tailBytes);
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
        // Co-signs data wrapped as signed data under the given certificate and reports the
        // unwrapped result in base64. The parameter named pin is the hash algorithm and must equal
        // "SM3"; dev and user play the PIN and alias roles.
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || SdkStorageUtils.isNullOrEmpty(dev) || callback == null || data == null || data.length == 0 || SdkStorageUtils.isNullOrEmpty(cert) || SdkStorageUtils.isNullOrEmpty(pin)) {
            throw new Exception("");
        }
        if(!"SM3".equals(pin)) {
            throw new Exception("" + pin + "");
        }

        X509Certificate[] certificates = new X509Certificate[1];
        // A parse failure is not caught here and leaves the method through @SneakyThrows.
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

        if (keyPair == null || keyPair.getPublicKey().toBytes() == null || keyPair.getPublicKey().toBytes().length == 0 || keyPair.getPrivateKey() == null || keyPair.getPrivateKey().length == 0) {
            callback.onError("");
            return;
        }

        final String publicKey = SdkStorageUtils.base64Encode(keyPair.getPublicKey().toBytes());
        final byte[] privateKey = keyPair.getPrivateKey();

        SmSignedData sd = null;
        byte[] tbs = null;
        try {
            // The signer keeps the chain and algorithm; sign() yields the bytes the server
            // co-signs, and the same object unwraps the merged signature later.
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

        String pinData = hashPair(dev, user);
        String userData = encryptUserData(dev, user);
        if(SdkStorageUtils.isNullOrEmpty(pinData) | SdkStorageUtils.isNullOrEmpty(userData)){
            callback.onError("");
            return;
        }

        CertRequestSender sender = new CertRequestSender(context);
        sender.sendSm2Sign(appId, token, session, user, SdkStorageUtils.base64Encode(tbs), pinData, publicKey, SdkStorageUtils.getAndroidId(context, user), (Object) new ObjectCallback() {
            @Override
            public void onObject(Object obj) {
                String signature = getDenRandom(user, userData);
                byte[] signatureBytes = SdkStorageUtils.base64Decode(signature);
                if (SdkStorageUtils.isNullOrEmpty(signature) || signatureBytes == null || signatureBytes.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                ReplyEnvelope reply = (ReplyEnvelope) obj;
                ResponseData.ResponseInfo info = reply.Data.responseInfo;
                String head = info.signR;
                String body = info.signS2;
                String tail = info.signS3;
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

                byte[] plain = combineSignature(signatureBytes, privateKey, headBytes, bodyBytes, tailBytes);
                if (plain == null || plain.length == 0) {
                    sendStringMessage(101, "");
                    return;
                }

                byte[] content = new byte[0];
                try {
                    // The merged signature goes through CryptoUtils.decodeBytes into the signer;
                    // an exception leaves the empty array and a 101.
                    content = sd_fin.unwrap(CryptoUtils.decodeBytes(plain));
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
        // Sends sendSm2GenCert with the Android ID and the OperationRequest named pin. It reports
        // a CredentialInfo whose name is Data.result and whose token is the response token. An
        // empty token or a server refusal reports 101.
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
                    // A reply without a token counts as failure even when the server accepted the
                    // request.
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
                // Server refusal: name carries the message and secret the error code, as in
                // sendSecureRequest.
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
        // Sends sendSm2CertRevoke for user with the Android ID; any accepted reply reports an
        // empty string.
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
        // Asynchronous form of the comparison in fetchPinData. The locally stored value must equal
        // the server's keyValue for user, and hasKeyFiles must be true. Only then is the local
        // value reported with 100.
        if ((SdkStorageUtils.isNullOrEmpty(appId)) || SdkStorageUtils.isNullOrEmpty(user) || callback == null) {
            throw new Exception("");
        }

        final HashMap<String, String> entries = SdkStorageUtils.getPubKeyEntries(context, user, "SM2", 256);

        final String keyId = entries == null ? null : entries.get("PUBKEYSM2256");
        if (SdkStorageUtils.isNullOrEmpty(keyId)) {
            // No local value: onError runs on the calling thread, yet the string handler below is
            // still installed.
            callback.onError("");
        } else {
            final String expectedKeyId = keyId;
            PostModelimpl model = new PostModelimpl(context, appId, token);
            model.setHeaders(headers);
            model.getInfo(user, 256, "SM2", new KeyInfoListener() {
                @Override
                public void onMessage(String msg) {
                    // Server-side messages from getInfo are passed on as failures.
                    sendStringMessage(101, msg);
                }

                @Override
                public void onKeyInfo(KeyInfoResponse obj) {
                    if (expectedKeyId.equals(obj.info.keyValue)) {
                        if (!SdkStorageUtils.hasKeyFiles(context, user, "SM2", 256)) {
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

        // Runs after getInfo is dispatched, so only replies arriving after this assignment are
        // delivered.
        setStringCallback(callback);
    }

    /**
     * Needs the Denrandom entry among the values collectKeyEntries returns for isUse and
     * timeStamp. It decrypts the trailing Android-ID part with a key derived from timeStamp as PIN
     * and isUse as alias. That part is added under ANDROIDID and the map is saved again. The
     * callback runs synchronously with an empty string in every outcome.
     */
    public void bindDeviceId(String isUse, String timeStamp, MessageCallback callback) {

        String nonce = "";
        try {
            if( SdkStorageUtils.isNullOrEmpty(isUse) || callback==null){
                throw new Exception("parameterIsEmptyOrNull");
            }
            Map<String, String>map = SdkStorageUtils.collectKeyEntries(context, isUse,timeStamp);
            if(map== null || map.size()<=0){
                callback.onError(nonce);
            }else{
                if(map.keySet().contains("Denrandom")){
                    String strEncryDeviceID = hashPair(timeStamp, isUse);
                    String strEncryAndroidId = encryptUserData(timeStamp, isUse);
                    if(SdkStorageUtils.isNullOrEmpty(strEncryDeviceID)
                            || SdkStorageUtils.isNullOrEmpty(strEncryAndroidId)){
                        callback.onError(nonce);
                    }else{
                        //签名
                        String strSign = decryptDeviceId(map.get("Denrandom"), isUse, strEncryAndroidId);
                        // 再存储
                        map.put("ANDROIDID",strSign);

                        SdkStorageUtils.saveObjectMap(context, isUse, map);
                        callback.onNotice(nonce);
                    }
                }else{
                    callback.onError(nonce);
                }
            }
            setStringCallback(callback);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Synchronously reports the stored PUBKEYSM2256 entry for id through onNotice, or an empty
     * onError when there is none.
     */
    public void fetchStoredValue(String id, MessageCallback callback) {
        String nonce = "";
        try {
            if( SdkStorageUtils.isNullOrEmpty(id) || callback==null){
                throw new Exception("parameterIsEmptyOrNull");
            }
            String str = "";
            //获取指定id的公钥
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context, id, "SM2", 256);
            if (mapPub != null) {
                str = mapPub.get("PUBKEYSM2256");
            }
            if (str == null || str.isEmpty()) {
                callback.onError(nonce);
                return;
            }

            //获取返回值
            callback.onNotice(str);

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Encrypts data natively to the public key stored for id and reports the base64 ciphertext
     * synchronously through onNotice. Any missing or unusable key part reports an empty onError.
     */
    public void encryptForStored(String id, byte[] data, MessageCallback callback) {
        String nonce = "";
        try {
            if (SdkStorageUtils.isNullOrEmpty(id) || callback == null || data == null || data.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            //定义局部变量
            EccPoint p = null;
            String str = "";

            //获取指定id的公钥
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context, id, "SM2", 256);
            if (mapPub != null) {
                str = mapPub.get("PUBKEYSM2256");
            }

            //公钥为空则回调nonce字符串
            if (str == null || str.isEmpty()) {
                callback.onError(nonce);
                return;
            }

            //获取字节数据
            byte[] bytes = SdkStorageUtils.base64Decode(str);
            //字节数据为空则回调
            if (bytes == null || bytes.length == 0) {
                callback.onError(nonce);
                return;
            }
            try {
                // Splits the stored bytes into coordinates; a parse exception is swallowed and
                // ends in onError.
                p = new EccPoint(bytes);
            } catch (Exception e1) {

            }
            if (p == null || p.getX() == null || p.getX().length == 0 || p.getY() == null || p.getY().length == 0) {
                callback.onError(nonce);
                return;
            }

            //转换为SubjectPublicKeyInfo
            EccPublicKeyInfo subjectPublicKeyInfoFormat = new EccPublicKeyInfo();
            subjectPublicKeyInfoFormat.setVersion(256);
            subjectPublicKeyInfoFormat.setX(p.getX());
            subjectPublicKeyInfoFormat.setY(p.getY());
            byte[] frontBytes = subjectPublicKeyInfoFormat.toBytes();
            if (frontBytes == null || frontBytes.length == 0) {
                callback.onError(nonce);
                return;
            }

            //加密数据
            byte[] resultData = encrypt(subjectPublicKeyInfoFormat.toBytes(), data);
            if (resultData == null || resultData.length == 0) {
                callback.onError(nonce);
                return;
            }

            //获取返回值
            str = SdkStorageUtils.base64Encode(resultData);
            callback.onNotice(str);

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Verifies natively an SM2 signature over a 32-byte hash with the 64-byte public key stored
     * for serviceId. The outcome is reported synchronously: onNotice("") for valid, onError("")
     * otherwise. Wrong lengths throw.
     */
    public void verifySm2Signature(String serviceId, byte[] msgHash, byte[] sign, MessageCallback callback) {
        String nonce = "";
        try {
            if ( SdkStorageUtils.isNullOrEmpty(serviceId) || msgHash == null || msgHash.length == 0 || sign==null || sign.length==0  || callback==null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            if (msgHash != null && msgHash.length != 32) {
                throw new Exception("wrong plaintext length: " + msgHash.length);
            }
            if (sign.length != 64) {
                throw new Exception("wrong signature length: length of SM2 signature ,can't be " + sign.length
                        + " . only can be byte[64], please check length.");
            }
            //定义局部变量
            String str = "";
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context, serviceId, "SM2", 256);
            if (mapPub != null) {
                str = mapPub.get("PUBKEYSM2256");
            } else {
                str = null;
            }
            byte[] pub = SdkStorageUtils.base64Decode(str);
            // The stored key must decode to exactly 64 bytes, x followed by y.
            if (str == null || str.isEmpty() || pub == null || pub.length != 64) {
                callback.onError(nonce);
                return;
            }

            byte[] byX = new byte[32];
            byte[] byY = new byte[32];
            System.arraycopy(pub, 0, byX, 0, 32);
            System.arraycopy(pub, 32, byY, 0, 32);

            EccPublicKeyInfo p = new EccPublicKeyInfo();
            p.setVersion(256);
            p.setX(byX);
            p.setY(byY);

            // Passes the hash as verifyNative's key argument and the key structure as its data
            // argument. After the crosswise forward, the native verify receives the key structure
            // first.
            if (!this.verifyNative(msgHash, p.toBytes(), sign)) {
                callback.onError(nonce);
                return;
            }

            //获取返回值
            callback.onNotice(nonce);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Checks the PIN with the server through the blocking checkPinSm2. It then confirms that the
     * stored value for userID can be unlocked with the same PIN. Returns true or throws; password
     * and isUse are passed through unchanged.
     */
    public boolean signAndUpload(String id, String password, String isUse, String userID, String pin) throws BusinessException {

        try {
            if( SdkStorageUtils.isNullOrEmpty(id) ||
                    SdkStorageUtils.isNullOrEmpty(userID) ||
                    SdkStorageUtils.isNullOrEmpty(pin)){
                throw new Exception("parameterIsEmptyOrNull");
            }
            String strEncryDeviceID = hashPair(pin, userID);
            String strEncryAndroidId = encryptUserData(pin, userID);
            if( SdkStorageUtils.isNullOrEmpty(strEncryDeviceID)
                    || SdkStorageUtils.isNullOrEmpty(strEncryAndroidId)){
                throw new BusinessException("");
            }
            // 调用
            ApiClient apiClient = new ApiClient(context);
            apiClient.checkPinSm2(id,password,isUse,userID, strEncryDeviceID,SdkStorageUtils.getAndroidId(context,userID));

            // A server that accepts the PIN is not enough: the local stored value must also
            // decrypt and carry this device's Android ID.
            String str = getDenRandom( userID,  strEncryAndroidId);
            byte[] signature = SdkStorageUtils.base64Decode(str);
            if(SdkStorageUtils.isNullOrEmpty(str) || signature == null || signature.length == 0) {
                throw new BusinessException("");
            }

            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends a 32-byte plaintext and a 64-byte signature to the server's verifySm2 call. It returns
     * true whenever that call returns without throwing.
     */
    public boolean uploadSignature(String id, String password, String isUse,String userID,byte[] plaintext, byte[] sign) throws BusinessException {
        try {
            if( SdkStorageUtils.isNullOrEmpty(id)
                    || SdkStorageUtils.isNullOrEmpty(userID)
                    ||  sign == null  ||  sign.length==0
                    || plaintext == null || plaintext.length == 0){
                throw new Exception("parameterIsEmptyOrNull");
            }

            if (plaintext != null && plaintext.length != 32) {
                throw new Exception("wrong plaintext length: " + plaintext.length);
            }

            if (sign.length != 64) {
                throw new Exception("wrong signature length: length of SM2 signature ,can't be " + sign.length
                        + " . only can be byte[64], please check length.");
            }

            // 请求签名校验
            ApiClient apiClient = new ApiClient(context);

            String text = SdkStorageUtils.base64Encode(plaintext);
            String signature = SdkStorageUtils.base64Encode(sign);
            apiClient.verifySm2(id,password,isUse,userID, text , signature, SdkStorageUtils.getAndroidId(context,userID));

            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Synchronous form of verifySm2Signature: true for a valid signature, BusinessException for a
     * missing key or failed check.
     */
    public boolean verifyStoredSignature(String id, byte[] plaintext, byte[] sign) throws BusinessException {
        try {
            if( SdkStorageUtils.isNullOrEmpty(id) ||
                    plaintext == null || plaintext.length == 0 ||
                    sign == null || sign.length ==0){
                throw new Exception("parameterIsEmptyOrNull");
            }
            if (plaintext != null && plaintext.length != 32) {
                throw new Exception("wrong plaintext length: " + plaintext.length);
            }
            if (sign.length != 64) {
                throw new Exception("wrong signature length: length of SM2 signature ,can't be " + sign.length
                        + " . only can be byte[64], please check length.");
            }

            String str = "";
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context, id, "SM2", 256);
            if (mapPub != null) {
                str = mapPub.get("PUBKEYSM2256");
            } else {
                str = null;
            }
            byte[] pub = SdkStorageUtils.base64Decode(str);
            if (str == null || str.isEmpty() || pub == null || pub.length != 64) {
                throw new BusinessException("");
            }
            byte[] byX = new byte[32];
            byte[] byY = new byte[32];
            System.arraycopy(pub, 0, byX, 0, 32);
            System.arraycopy(pub, 32, byY, 0, 32);
            EccPublicKeyInfo p = new EccPublicKeyInfo();
            p.setVersion(256);
            p.setX(byX);
            p.setY(byY);
            if (!this.verifyNative(plaintext, p.toBytes(), sign)) {
                throw new BusinessException("");
            }
            return true;
        }catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parses cert as SmSignedData, feeds it plaintext and returns its verify() result. Any
     * exception, including empty input, is rethrown unchanged.
     */
    public boolean verifyWithPublicKey(byte[] plaintext, byte[] cert) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CRLException, CertificateEncodingException {
        try {
            if(plaintext == null || plaintext.length==0 ||
                    cert ==null || cert.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            SmSignedData bcSm2Verify = new SmSignedData(cert);
            bcSm2Verify.update(plaintext);
            return bcSm2Verify.verify();
        }catch (Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * Synchronous form of encryptForStored: returns the native ciphertext or throws
     * BusinessException.
     */
    public byte[] encryptWithStoredKey(String id, byte[] plaintext) throws BusinessException {
        try {
            if(SdkStorageUtils.isNullOrEmpty(id) ||plaintext == null || plaintext.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            EccPoint p = null;
            String str = "";
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context,id, "SM2", 256);
            if (mapPub != null) {
                str = mapPub.get("PUBKEYSM2256");
            }
            if (str == null || str.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] pub = SdkStorageUtils.base64Decode(str);
            if (pub == null || pub.length == 0) {
                throw new BusinessException("");
            }

            try {
                p = new EccPoint(pub);
            } catch (Exception e1) {

            }
            if (p == null || p.getX() == null || p.getX().length == 0 || p.getY() == null || p.getY().length == 0) {
                throw new BusinessException("");
            }
            EccPublicKeyInfo subjectPublicKeyInfoFormat = new EccPublicKeyInfo();
            subjectPublicKeyInfoFormat.setVersion(256);
            subjectPublicKeyInfoFormat.setX(p.getX());
            subjectPublicKeyInfoFormat.setY(p.getY());
            byte[] frontBytes = subjectPublicKeyInfoFormat.toBytes();
            if (frontBytes == null || frontBytes.length == 0) {
                throw new BusinessException("");
            }
            byte[] resultData = encrypt(subjectPublicKeyInfoFormat.toBytes(), plaintext);
            if (resultData == null || resultData.length == 0) {
                throw new BusinessException("");
            }

            return resultData;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Synchronous form of fetchStoredValue: returns the PUBKEYSM2256 entry for id or throws
     * BusinessException.
     */
    public String readStoredValue(String id) throws BusinessException {
        try {
            if(SdkStorageUtils.isNullOrEmpty(id)){
                throw new Exception("parameterIsEmptyOrNull");
            }
            String str = "";
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries( context,id, "SM2", 256);
            if(mapPub!=null){
                str = mapPub.get("PUBKEYSM2256");
            }
            if(str == null || str.isEmpty()){
                throw new BusinessException("");
            }

            return str;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends p10 with a PIN hash through sendSm2ImportP10 and reports an empty string when
     * accepted. pin is not checked, so a null value enters the hash as the text "null".
     */
    public void refreshRecord(String id, String password
            , String isUse, String userID, String pin, String p10, MessageCallback callback){
        String nonce = "";

        try {
            if ( SdkStorageUtils.isNullOrEmpty(id) ||
                    SdkStorageUtils.isNullOrEmpty(userID) ||
                    SdkStorageUtils.isNullOrEmpty(p10) ||
                    callback== null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            String strEncryDeviceID = hashPair(pin, userID);

            CertRequestSender repeaterRequestSender = new CertRequestSender(context);
            repeaterRequestSender.sendSm2ImportP10(id,password,isUse,userID,strEncryDeviceID,p10,
                    SdkStorageUtils.getAndroidId(context,userID),new ObjectCallback(){
                        @Override
                        public void onObject(Object object) {
                            sendStringMessage(100, nonce);
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody object) {
                            sendStringMessage(101, object.message);
                        }
                    });

            setStringCallback(callback);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends sendSm2GenCertSimple with phoneNumber as PIN and username as alias, and reports the
     * returned value, or failure when it is empty.
     */
    public void fetchRecord(String KID, String secret, String timestap, String username, String phoneNumber, MessageCallback callback) {
        String nonce = "";

        try {
            if (SdkStorageUtils.isNullOrEmpty(KID) ||
                    SdkStorageUtils.isNullOrEmpty(username) ||
                    SdkStorageUtils.isNullOrEmpty(phoneNumber) ||
                    callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            String userPin = hashPair(phoneNumber, username);

            CertRequestSender repeaterRequestSender = new CertRequestSender(context);
            repeaterRequestSender.sendSm2GenCertSimple(KID, secret, timestap, username, userPin,
                    SdkStorageUtils.getAndroidId(context, username),new ObjectCallback(){
                    @Override
                    public void onObject(Object object) {
                        //响应对象
                        ReplyEnvelope replyEnvelope = (ReplyEnvelope)object;
                        String str = replyEnvelope.Data.responseInfo.value;
                        if(SdkStorageUtils.isNullOrEmpty(str)){
                            sendStringMessage(101,nonce);
                        }else{
                            sendStringMessage(100,str);
                        }
                    }

                    @Override
                    public void onRecord(SignedEnvelope.EnvelopeBody object) {
                        sendStringMessage(101, object.message);
                    }
                });

            setStringCallback(callback);

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same joint decryption as the first scheme of decryptResponse, without choosing a scheme from
     * the account. Its final key must be 32 bytes, or 33 with a leading zero that is dropped.
     * phoneNumber plays the alias and pin the PIN.
     */
    public void decryptDigitalEnvelope(String id, String secret, String timestap, String phoneNumber,
                                       String pin, byte[] data, int algorithm,
                                       int mode, byte[] iv, MessageCallback callback) throws IOException {
        String nonce = "";

        try {
            if (SdkStorageUtils.isNullOrEmpty(id) ||
                    SdkStorageUtils.isNullOrEmpty(phoneNumber) ||
                    callback == null || data == null || data.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            // 解析数字信封,解析出RecipientInfo字段
            ASN1InputStream asn1InputStream = new ASN1InputStream(data);
            ASN1Sequence asn1Sequence = (ASN1Sequence)asn1InputStream.readObject();

            ASN1Sequence data1 = (ASN1Sequence)asn1Sequence.getObjectAt(1);

            ASN1BitString rec = (ASN1BitString)asn1Sequence.getObjectAt(3);
            byte[] recipientInfoBytes = rec.getBytes();

            if((recipientInfoBytes == null || recipientInfoBytes.length == 0) ){
                throw new Exception("parse digital envelope error.");
            }
            ASN1Integer asn1Integer1 = (ASN1Integer)data1.getObjectAt(0);
            ASN1Integer asn1Integer2 = (ASN1Integer)data1.getObjectAt(1);
            ASN1OctetString octetString = (DEROctetString)data1.getObjectAt(2);
            ASN1OctetString octetString1 = (DEROctetString)data1.getObjectAt(3);
            // Built as in decryptResponse: x, y, the first 32 bytes of the first octet string,
            // then the second octet string.
            byte[] digitalEnvelope = new byte[octetString1.getOctets().length + 96];
            System.arraycopy(ByteUtils.toFixed32Bytes(asn1Integer1.getValue()), 0, digitalEnvelope, 0, 32);
            System.arraycopy(ByteUtils.toFixed32Bytes(asn1Integer2.getValue()), 0, digitalEnvelope, 32, 32);
            System.arraycopy(octetString.getOctets(), 0, digitalEnvelope, 64, 32);
            System.arraycopy(octetString1.getOctets(), 0, digitalEnvelope, 96, octetString1.getOctets().length);

            String userPin = hashPair(pin, phoneNumber);
            String strEncryAndroidId = encryptUserData(pin, phoneNumber);
            if( SdkStorageUtils.isNullOrEmpty(userPin) | SdkStorageUtils.isNullOrEmpty(strEncryAndroidId) ) {
                callback.onError(nonce);
                return;
            }

            // Stored value for phoneNumber, unlocked with the PIN-derived key; empty means a wrong
            // PIN or a foreign Android ID.
            String signatureStr = getDenRandom(phoneNumber,strEncryAndroidId);
            if( signatureStr.isEmpty() ) {
                callback.onError(nonce);
                return;
            }

            byte[] signature = SdkStorageUtils.base64Decode(signatureStr);
            byte[] resultData = clientDecrypt(signature, digitalEnvelope);
            if( resultData == null || resultData.length==0 ) {
                callback.onError(nonce);
                return;
            }

            final byte[] encryptedData = digitalEnvelope;
            String str = SdkStorageUtils.base64Encode(resultData);
            CertRequestSender repeaterRequestSender = new CertRequestSender(context);
            repeaterRequestSender.sendSm2DataDec(id, secret, timestap, phoneNumber, userPin,
                    str, SdkStorageUtils.getAndroidId(context, phoneNumber),new ObjectCallback(){
                        @Override
                        public void onObject(Object object) {
                            //响应对象
                            ReplyEnvelope replyEnvelope = (ReplyEnvelope)object;
                            String str = replyEnvelope.Data.responseInfo.cipherText;

                            if(str!=null && !str.isEmpty()){

                                byte[] envelopeData = SdkStorageUtils.base64Decode(str);

                                if(envelopeData==null || envelopeData.length==0){
                                    sendStringMessage(101,"");
                                }else{
                                    // combineDecrypt uses the same buffer that went to
                                    // clientDecrypt.
                                    byte[] resultData = combineDecrypt(envelopeData, encryptedData);
                                    if(resultData==null || resultData.length==0){
                                        sendStringMessage(101,"");
                                    }else {
                                        byte[] er = null;

                                        // Only modes 48/49 and algorithms 64/65 reach decryption;
                                        // AES for 64 and SM4 for 65, with iv used for 49.
                                        if ((mode == 48 || mode == 49) && ( algorithm == 64 || algorithm == 65 ) ) {
                                            try {
                                                if (algorithm == 64 && mode == 48) {
                                                    er = CryptoUtils.aesEcbDecrypt(recipientInfoBytes, resultData, 32);
                                                }
                                                if (algorithm == 64 && mode == 49) {
                                                    er = CryptoUtils.aesCbcDecrypt(recipientInfoBytes, resultData, iv, 32);
                                                }
                                                if (algorithm == 65 && mode == 48) {
                                                    er = CryptoUtils.sm4EcbDecrypt(recipientInfoBytes, resultData);
                                                }
                                                if (algorithm == 65 && mode == 49) {
                                                    er = CryptoUtils.sm4CbcDecrypt(recipientInfoBytes, resultData, iv);
                                                }
                                            } catch (Exception e1) {}

                                            if(er == null || er.length == 0) {
                                                sendStringMessage(101,"");
                                            }else{
                                                String newStr = "";
                                                // A 33-byte result with a leading zero is trimmed to
                                                // its last 32 bytes; any other length reports 101.
                                                if(er.length == 32){
                                                    newStr = SdkStorageUtils.base64Encode(er);
                                                }else if (er.length == 33 && er[0] == 0) {
                                                    byte[] temp32 = new byte[32];
                                                    System.arraycopy(er, 1, temp32, 0, 32);
                                                    newStr = SdkStorageUtils.base64Encode(temp32);
                                                }else{
                                                    sendStringMessage(101,"");
                                                    return;
                                                }
                                                sendStringMessage(100, newStr);
                                            }
                                        }else{
                                            sendStringMessage(101,"");
                                        }
                                    }
                                }
                            }else{
                                sendStringMessage(101,"");
                            }
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody object) {
                            sendStringMessage(101,object.message);
                        }
                    });

            setStringCallback(callback);

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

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
        // Co-signs strMessage as signed data under the base64 certificate certSn and reports the
        // unwrapped result in base64. The server does not get the message itself. It gets the
        // output of BusinessModelSM2impl.mac over the certificate's public point and the message.
        // userPin and keyAlias play the PIN and alias.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias)
                    || SdkStorageUtils.isNullOrEmpty(userPin) || callback == null
                    || null == strMessage || 0 == strMessage.length
                    || SdkStorageUtils.isNullOrEmpty(certSn) || SdkStorageUtils.isNullOrEmpty(hashAlg)) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            if (!hashAlg.equals("SM3")) {
                throw new Exception("signPKCS7_SM2:hashAlg " + hashAlg + " not supported");
            }

            final String base64Cert = certSn;
            final String errMsg;
            // A parse failure here is not caught locally and leaves through the outer catch and
            // sneakyThrow.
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
            if (eccKeyPair == null || eccKeyPair.getPublicKey().toBytes() == null
                    || eccKeyPair.getPublicKey().toBytes().length == 0
                    || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0) {
                errMsg = "";
                callback.onError(errMsg);
                return;
            }
            final byte[] clientPrivateKey = eccKeyPair.getPrivateKey();
            final String strClientPublicKey = SdkStorageUtils.base64Encode(eccKeyPair.getPublicKey().toBytes());
            byte[] encEccSign = null;
            SmSignedData gen = null;
            try {
                // Signer built with the chain, the hash algorithm, the current time and a false
                // flag. It is fed the message and kept for unwrapping the merged signature.
                gen = new SmSignedData(null, certChain, null, hashAlg, new Date(), false);
                gen.update(strMessage);
                // Encoded point of the certificate's public key, the first input of the mac call
                // below.
                final byte[] mhash = Sm2PublicKey.fromX509Encoded(smSignCert.getPublicKey().getEncoded()).getPointBytes();

                BusinessModelSM2impl businessModelSM2impl = new BusinessModelSM2impl(context, appId, uri);
                encEccSign = businessModelSM2impl.mac(mhash, strMessage);
            } catch (Exception e) {
            }
            // Any exception in the block above leaves gen or encEccSign unset, and either case
            // ends in onError.
            if (gen == null || encEccSign == null || encEccSign.length == 0) {
                errMsg = "";
                callback.onError(errMsg);
                return;
            }
            final String encryptUserPin = hashPair(userPin, keyAlias);
            final String encryptUserPinSignCert = encryptUserData(userPin, keyAlias);
            if (SdkStorageUtils.isNullOrEmpty(encryptUserPin) || SdkStorageUtils.isNullOrEmpty(encryptUserPinSignCert)) {
                errMsg = "";
                callback.onError(errMsg);
                return;
            }
            final SmSignedData finalGen = gen;
            // Holds the three reply parts for the checks below.
            final String strABC[] = new String[3];
            CertRequestSender certRequestSender = new CertRequestSender(context);
            certRequestSender.sendSm2Sign(appId, tenantId, uri, keyAlias, SdkStorageUtils.base64Encode(encEccSign), encryptUserPin, strClientPublicKey, SdkStorageUtils.getAndroidId(context, keyAlias), new ObjectCallback() {
                @Override
                public void onObject(Object encSignValue) {
                    String strEncrypt = getDenRandom(keyAlias, encryptUserPinSignCert);
                    final byte[] bstrEncrypt = SdkStorageUtils.base64Decode(strEncrypt);
                    if (SdkStorageUtils.isNullOrEmpty(strEncrypt) || bstrEncrypt == null || bstrEncrypt.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    ReplyEnvelope replyEnvelope = (ReplyEnvelope) encSignValue;
                    ResponseData.ResponseInfo responseInfo = replyEnvelope.Data.responseInfo;
                    strABC[0] = responseInfo.signR;
                    strABC[1] = responseInfo.signS2;
                    strABC[2] = responseInfo.signS3;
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
                    // Same merge as coSign: the stored value, the business private key and the
                    // three server parts.
                    byte[] signedData = combineSignature(bstrEncrypt, clientPrivateKey, A, B, C);
                    if (signedData == null || signedData.length == 0) {
                        sendStringMessage(101, "");
                        return;
                    }
                    byte[] content = new byte[0];
                    try {
                        // The merged signature goes through CryptoUtils.decodeBytes into the
                        // signer; an exception leaves the empty array and a 101.
                        content = finalGen.unwrap(CryptoUtils.decodeBytes(signedData));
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
            throw sneakyThrow(throwable);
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
        // Decrypts encryptData jointly with the server and reports the plaintext in base64.
        // clientDecrypt turns the stored value and the ciphertext into a request value. The
        // server's cipherText is then merged with the same ciphertext by combineDecrypt. userPin
        // is not checked, so a null value enters the hashes as the text "null".
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias)
                    || callback == null || null == encryptData || 0 == encryptData.length) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            // Inputs shorter than 97 bytes are rejected before any key or network access.
            if (encryptData.length < 97) {
                throw new Exception("data with SM2decrypt can be 97 or longer");
            }

            String key = hashPair(userPin, keyAlias);
            String encKeyStorePin = encryptUserData(userPin, keyAlias);

            if (SdkStorageUtils.isNullOrEmpty(key) | SdkStorageUtils.isNullOrEmpty(encKeyStorePin)) {
                String errorMsg = "";
                callback.onError(errorMsg);
                return;
            }

            String strEncryptKeyValue = getDenRandom(keyAlias, encKeyStorePin);

            if (strEncryptKeyValue.isEmpty()) {
                String errorMsg = "";
                callback.onError(errorMsg);
                return;
            }

            byte[] tempEncryptKeyValue = SdkStorageUtils.base64Decode(strEncryptKeyValue);
            // Stored value first and full ciphertext second, the order used by every clientDecrypt
            // call.
            byte[] decryptValue = clientDecrypt(tempEncryptKeyValue, encryptData);
            if (decryptValue == null || decryptValue.length == 0) {
                String errorMsg = "";
                callback.onError(errorMsg);
                return;
            }

            String send3DESValue = SdkStorageUtils.base64Encode(decryptValue);

            CertRequestSender certRequestSender = new CertRequestSender(context);
            certRequestSender.sendSm2DataDec(appId, tenantId, uri, keyAlias, key, send3DESValue, SdkStorageUtils.getAndroidId(context, keyAlias), new ObjectCallback() {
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
                    // The captured encryptData is reused, so the same bytes go into both native
                    // steps.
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
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reports through the callback whether the local key store holds the entry
     * for the key alias and value.
     *
     * @param callback
     */
    public void checkKeyEntry(String keyAlias, String value, MessageCallback callback) {
        // Despite the javadoc, this calls saveSignCert to write value for keyAlias. The callback
        // reports, synchronously, whether that call returned true.
        if (SdkStorageUtils.saveSignCert(context, keyAlias, value, "SM2", 256)) {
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
        // Reads the SignCertSM2256 entry for certSn and reports it synchronously through onNotice,
        // or an empty onError when the map is null or the entry empty.
        HashMap<String, String> ret = SdkStorageUtils.getSignCertEntries(context, certSn, "SM2", 256);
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
        // Changes the PIN for keyAlias. The local value must match the server's keyValue,
        // hasKeyFiles must be true, and the server must accept the old PIN hash. The stored value
        // is then recovered with the old PIN, the server PIN is changed, and that value is stored
        // again under the new PIN's key. Returns true or throws.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId)
                    || SdkStorageUtils.isNullOrEmpty(keyAlias) || SdkStorageUtils.isNullOrEmpty(oldUserPin)
                    || SdkStorageUtils.isNullOrEmpty(newUserPin)) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            HashMap<String, String> certificateInfo = SdkStorageUtils.getPubKeyEntries(context, keyAlias, "SM2", 256);
            String signCert = null;
            if (certificateInfo != null) {
                signCert = certificateInfo.get("PUBKEYSM2256");
            }
            if (SdkStorageUtils.isNullOrEmpty(signCert)) {
                throw new BusinessException("");
            }
            CertServiceImpl certService = new CertServiceImpl(context, appId, uri);
            certService.setExtraParams(headers);
            // Same comparison as fetchPinData, with the headers from setExtraParams applied to the
            // request.
            if (!signCert.equals(certService.getKeyInfo(keyAlias, 256, "SM2").info.keyValue)) {
                throw new BusinessException("");
            }
            if (!SdkStorageUtils.hasKeyFiles(context, keyAlias, "SM2", 256)) {
                throw new BusinessException("");
            }
            String key = hashPair(oldUserPin, keyAlias);
            ApiClient apiClient = new ApiClient(context);
            apiClient.checkPinSm2(appId, tenantId, uri, keyAlias, key, SdkStorageUtils.getAndroidId(context, keyAlias));

            String pin = encryptUserData(oldUserPin, keyAlias);
            // Must be decrypted with the old PIN's key before the change; after re-encryption only
            // the new PIN can unlock it.
            String strEncryptKeyValue = getDenRandom(keyAlias, pin);
            if (strEncryptKeyValue.isEmpty() || SdkStorageUtils.base64Decode(strEncryptKeyValue) == null) {
                throw new BusinessException("");
            }

            // change the user PIN on the server
            String newPin = hashPair(newUserPin, keyAlias);
            // Blocking call with the old and new PIN hashes. The stored value is re-encrypted only
            // if this returns without throwing.
            new ApiClient(context).changePinSm2(appId, tenantId, uri, keyAlias, key, newPin, SdkStorageUtils.getAndroidId(context, keyAlias));

            String pinHash = encryptUserData(newUserPin, keyAlias);
            // checkCertificate stores the recovered value followed by the Android ID under the new
            // PIN's key. This is the layout getDenRandom checks.
            boolean isValidate = checkCertificate(keyAlias, pinHash, strEncryptKeyValue, SdkStorageUtils.getAndroidId(context, keyAlias));
            if (!isValidate) {
                throw new BusinessException("");
            }
            return isValidate;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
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
        // Synchronous form of decryptData: the blocking decryptDataSm2 replaces the asynchronous
        // request, and the plaintext is returned instead of reported.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias)
                    || null == encryptData || 0 == encryptData.length) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            if (encryptData.length < 97) {
                throw new Exception("data with SM2decrypt can be 97 or longer");
            }

            String key = hashPair(userPin, keyAlias);
            String pin = encryptUserData(userPin, keyAlias);
            if (SdkStorageUtils.isNullOrEmpty(key) | SdkStorageUtils.isNullOrEmpty(pin)) {
                throw new BusinessException("");
            }
            String strEncryptKeyValue = getDenRandom(keyAlias, pin);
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
            // Blocking call with the same arguments as decryptData's asynchronous request.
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
            throw sneakyThrow(throwable);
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
        // Hands the stored value for keyAlias, both PINs and the request parameters to
        // Sm2InfoCallback. That callback receives the getInfo reply, and the string handler is
        // installed for results it reports through this instance.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias) || callback == null
                    || SdkStorageUtils.isNullOrEmpty(currentUserPin) || SdkStorageUtils.isNullOrEmpty(savedUserPin)) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            final HashMap<String, String> certificateInfo = SdkStorageUtils.getPubKeyEntries(context, keyAlias, "SM2", 256);
            String signCert = null;
            if (certificateInfo != null) {
                signCert = certificateInfo.get("PUBKEYSM2256");
            }

            final String signCertSn = signCert;
            // No stored value: onError runs on the calling thread and no handler is installed.
            if (SdkStorageUtils.isNullOrEmpty(signCertSn)) {
                callback.onError("");
            } else {
                PostModelimpl postModelimpl = new PostModelimpl(context, appId, uri);
                postModelimpl.setHeaders(headers);

                postModelimpl.getInfo(keyAlias, 256, "SM2", new Sm2InfoCallback(this, signCertSn, keyAlias, currentUserPin, appId, tenantId, uri, savedUserPin));
                setStringCallback(callback);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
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
        // Sends the PIN hash for keyAlias through sendSm2CheckPin. Once the server accepts, it
        // reports success only if the local stored value can also be unlocked with the same PIN.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(keyAlias)
                    || SdkStorageUtils.isNullOrEmpty(userPin) || callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            final String encryptUserPin = hashPair(userPin, keyAlias);
            final String encryptUserPinSignCert = encryptUserData(userPin, keyAlias);
            if (SdkStorageUtils.isNullOrEmpty(encryptUserPin) || SdkStorageUtils.isNullOrEmpty(encryptUserPinSignCert)) {
                String errMsg = "";
                callback.onError(errMsg);
                return;
            }
            CertRequestSender certRequestSender = new CertRequestSender(context);
            certRequestSender.sendSm2CheckPin(appId, tenantId, uri, keyAlias, encryptUserPin, SdkStorageUtils.getAndroidId(context, keyAlias), new ObjectCallback() {
                @Override
                public void onObject(Object o) {
                    // Only a non-empty value that also decodes from base64 counts; the value
                    // itself is not reported.
                    String strEncrypt = getDenRandom(keyAlias, encryptUserPinSignCert);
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
            throw sneakyThrow(throwable);
        }
    }

	/**
	 * Callers pass the server's reply first and the same ciphertext they gave clientDecrypt
	 * second.
	 */
	public native byte[] combineDecrypt(byte[] in, byte[] data);

	/**
	 * 解密数字信封
	 * @param appID 应用id
	 * @param version 版本号
	 * @param serverAccessToken 认证token
	 * @param userID 用户ID
	 * @param userPIN 用户PIN
	 * @param envelope 消息的字节数组
	 * @param modeSave 算法类型，0x40 或 0x41
	 * @param encTypeSave 分组模式，0x30 不使用 iv，0x31 使用 iv
	 * @param iv iv值
	 * @param callback 异步回调
	 * @throws IOException
	 */
	public void decryptEnvelope(final String appID, final String version, final String serverAccessToken, final String userID,
								final String userPIN, final byte[] envelope,
								final int modeSave, final int encTypeSave, final byte[] iv,
								final MessageCallback callback)
			throws IOException {
		// Same joint decryption as decryptResponse's first scheme, but the result length picks
		// among three outcomes. A 32-byte result is the key. A 33-byte result with a leading zero
		// is trimmed. A result over 140 bytes is parsed as DER for an embedded integer key. Parse
		// failures throw; later failures report 101.
		try {
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID)
					|| callback == null || envelope == null || envelope.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			ASN1Sequence signedData = (ASN1Sequence)new ASN1InputStream(envelope).readObject();
			ASN1Sequence content = (ASN1Sequence)signedData.getObjectAt(1);
			ASN1BitString k = (ASN1BitString)signedData.getObjectAt(3);
			byte[] dek = k.getBytes();
			if (dek==null || dek.length == 0){
				throw new Exception("parse digital envelope error.");
			}
			ASN1Integer ga = (ASN1Integer)content.getObjectAt(0);
			ASN1Integer gb = (ASN1Integer)content.getObjectAt(1);
			ASN1OctetString managerPublicKey = (DEROctetString)content.getObjectAt(2);
			ASN1OctetString randSave = (DEROctetString)content.getObjectAt(3);
			// Same layout as the other envelope methods: x, y, the first 32 bytes of the first
			// octet string, then the second octet string.
			byte[] combData = new byte[32*3 + randSave.getOctets().length];
			System.arraycopy(ByteUtils.toFixed32Bytes(ga.getValue()), 0, combData, 0, 32);
			System.arraycopy(ByteUtils.toFixed32Bytes(gb.getValue()), 0, combData, 32, 32);
			System.arraycopy(managerPublicKey.getOctets(), 0, combData, 64, 32);
			System.arraycopy(randSave.getOctets(), 0, combData, 96, randSave.getOctets().length);
			String signedPinCode = hashPair(userPIN, userID);
			String signedUserID = encryptUserData(userPIN, userID);
			if (SdkStorageUtils.isNullOrEmpty(signedPinCode) | SdkStorageUtils.isNullOrEmpty(signedUserID)){
				callback.onError("");
				return;
			}
			String savedUserCodeSign = getDenRandom(userID, signedUserID);
			if (savedUserCodeSign.isEmpty()){
				callback.onError("");
				return;
			}
			// Stored value for userID first and the assembled ciphertext second; the result is
			// what the server gets.
			byte[] clientdk = clientDecrypt(SdkStorageUtils.base64Decode(savedUserCodeSign), combData);
			if (clientdk==null || clientdk.length == 0){
				callback.onError("");
				return;
			}
			final String encryPt1 = SdkStorageUtils.base64Encode(clientdk);
			final int mode = modeSave;
			final int encType = encTypeSave;
			final byte[] cid = combData;
			// send request
			CertRequestSender certRequestSender = new CertRequestSender(this.context);
			final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);
			certRequestSender.sendSm2DataDec(appID, version, serverAccessToken, userID, signedPinCode,
					encryPt1, AndroidID, new ObjectCallback() {
						@Override
						public void onObject(Object object) {
							ReplyEnvelope replyEnvelope = (ReplyEnvelope) object;
							String encryptedMessage = replyEnvelope.Data.responseInfo.cipherText;
							if(encryptedMessage!=null && !encryptedMessage.isEmpty()){
								byte[] symmetrickey = SdkStorageUtils.base64Decode(encryptedMessage);
								if(symmetrickey!=null && symmetrickey.length!=0){
									// Merged with the same assembled ciphertext, captured as cid.
									byte[] subKey = combineDecrypt(symmetrickey, cid);
									if(subKey!=null && subKey.length!=0){
										// Both | operators evaluate their two comparisons; invalid
										// mode or encType skip to the final 101.
										if(encType==0x30 | encType==0x31){
											if(mode==0x40 | mode==0x41){
												byte[] decData = null;
												if(mode==0x40){
													if(encType==0x30){
														try {
															decData = CryptoUtils.aesEcbDecrypt(dek, subKey, 32);
														} catch (Exception e) {
														}
													}
													if(encType==0x31){
														try {
															decData = CryptoUtils.aesCbcDecrypt(dek, subKey, iv, 32);
														} catch (Exception e) {
														}
													}
												}
												if(mode==0x41){
													if(encType==0x30){
														try {
															decData = CryptoUtils.sm4EcbDecrypt(dek, subKey);
														} catch (Exception e) {
														}
													}
													if(encType==0x31){
														try {
															decData = CryptoUtils.sm4CbcDecrypt(dek, subKey, iv);
														} catch (Exception e) {
														}
													}
												}
												if (decData==null || decData.length==0){
													sendStringMessage(101, "");
													return;
												}
												// A 32-byte result is reported as is; the checks
												// below handle the other lengths in order.
												if (decData.length==32){
													sendStringMessage(100, SdkStorageUtils.base64Encode(decData));
													return;
												}
												if (decData.length==33 && decData[0]==0){
													byte[] decDatas = new byte[32];
													System.arraycopy(decData, 1, decDatas, 0, 32);
													sendStringMessage(100, SdkStorageUtils.base64Encode(decDatas));
													return;
												}
												// For example, a 48-byte result is neither 32 nor 33
												// bytes and not over 140, so it is reported as 101
												// without parsing.
												if (decData.length<=140){
													sendStringMessage(101, "");
													return;
												}
												// the key is the second element of the sequence held in the third element
												ASN1Sequence signedData = null;
												try {
													// The result's element 2 must be an octet string
													// whose content is itself a DER sequence; any
													// failure leaves signedData null.
													ASN1OctetString message = (DEROctetString)((ASN1Sequence)new ASN1InputStream(decData).readObject()).getObjectAt(2);
													byte[] mess = message.getOctets();
													signedData = (ASN1Sequence)new ASN1InputStream(mess).readObject();
												} catch (Exception e) {
												}
												if (signedData==null){
													sendStringMessage(101, "");
													return;
												}
												byte[] keyData;
												try {
													ASN1Integer gb = (ASN1Integer)signedData.getObjectAt(1);
													keyData = BigIntegers.asUnsignedByteArray(32, gb.getValue());
												} catch (Exception e) {
													// If element 1 is missing or not an integer, keyData
													// falls back to the full result. That result is over
													// 140 bytes here, so neither check below matches and
													// 101 is sent.
													keyData = decData;
												}
												if (keyData!=null && keyData.length==32){
													sendStringMessage(100, SdkStorageUtils.base64Encode(keyData));
													return;
												}
												if (keyData!=null && keyData.length==33 && keyData[0]==0){
													byte[] decDatas = new byte[32];
													System.arraycopy(keyData, 1, decDatas, 0, 32);
													sendStringMessage(100, SdkStorageUtils.base64Encode(decDatas));
													return;
												}
											}

										}

										// Reached when the mode checks fail or the parsed key has
										// any other length.
										sendStringMessage(101,"");
									}else{
										sendStringMessage(101,"");
									}
								}else{
									sendStringMessage(101,"");
								}
							}else{
								sendStringMessage(101,"");
							}
						}

						@Override
						public void onRecord(SignedEnvelope.EnvelopeBody record) {
							sendStringMessage(101, record.message);
						}
					});
			setStringCallback(callback);
		}catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 根据用户ID对应的CA类型(10001/10002)解密数字信封
	 * @param appID appid
	 * @param version 版本号
	 * @param serverAccessToken 服务密钥
	 * @param userID 用户ID
	 * @param userPIN PIN值
	 * @param envelope 数字信封信息
	 * @param callback 异步回调
	 * @throws IOException
	 */
	public void decryptEnvelopeByType(final String appID, final String version, final String serverAccessToken, @NonNull final String userID,
									  @NonNull final String userPIN, @NonNull final byte[] envelope,
									  @NonNull final MessageCallback callback) {
		// Chooses a scheme by the userID prefix, as decryptResponse does. It prepares the
		// client-side value with clientDecrypt and sends it with the ciphertext through
		// sendSm2DecEnvBx, which finishes the decryption on the server. Any accepted reply reports
		// an empty string.
		try{
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID)
					|| callback == null || envelope == null || envelope.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			String certType = extractUserId(userID);
			if(certType.equals("10001")){
				ASN1Sequence signedData = (ASN1Sequence)new ASN1InputStream(envelope).readObject();
				ASN1Sequence content = (ASN1Sequence)signedData.getObjectAt(1);
				ASN1BitString k = (ASN1BitString)signedData.getObjectAt(3);
				byte[] dek = k.getBytes();
				if (dek==null || dek.length == 0){
					throw new Exception("parse digital envelope error.");
				}
				ASN1Integer ga = (ASN1Integer)content.getObjectAt(0);
				ASN1Integer gb = (ASN1Integer)content.getObjectAt(1);
				ASN1OctetString managerPublicKey = (DEROctetString)content.getObjectAt(2);
				ASN1OctetString randSave = (DEROctetString)content.getObjectAt(3);
				byte[] combData = new byte[32*3 + randSave.getOctets().length];
				System.arraycopy(ByteUtils.toFixed32Bytes(ga.getValue()), 0, combData, 0, 32);
				System.arraycopy(ByteUtils.toFixed32Bytes(gb.getValue()), 0, combData, 32, 32);
				System.arraycopy(managerPublicKey.getOctets(), 0, combData, 64, 32);
				System.arraycopy(randSave.getOctets(), 0, combData, 96, randSave.getOctets().length);
				String signedPinCode = hashPair(userPIN, userID);
				String signedUserID = encryptUserData(userPIN, userID);
				if (SdkStorageUtils.isNullOrEmpty(signedPinCode) | SdkStorageUtils.isNullOrEmpty(signedUserID)){
					callback.onError("");
					return;
				}
				String savedUserCodeSign = getDenRandom(userID, signedUserID);
				if (savedUserCodeSign.isEmpty()){
					callback.onError("");
					return;
				}
				byte[] clientdk = clientDecrypt(SdkStorageUtils.base64Decode(savedUserCodeSign), combData);
				if (clientdk==null || clientdk.length == 0){
					callback.onError("");
					return;
				}
				final String encryPt1 = SdkStorageUtils.base64Encode(clientdk);
				// send request
				CertRequestSender certRequestSender = new CertRequestSender(this.context);
				// The first scheme sends the assembled ciphertext in base64 along with the
				// client-side value.
				final String base64CombData = SdkStorageUtils.base64Encode(combData);
				final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);
				certRequestSender.sendSm2DecEnvBx(appID, version, serverAccessToken, userID, signedPinCode,
						encryPt1, base64CombData, AndroidID, new ObjectCallback() {
							@Override
							public void onObject(Object object) {
								sendStringMessage(100, "");
							}

							@Override
							public void onRecord(SignedEnvelope.EnvelopeBody record) {
								sendStringMessage(101, record.message);
							}
						});
				setStringCallback(callback);

			} else if (certType.equals("10002")){
				if(envelope.length<=4){
					throw new Exception("parameter error.");
				}
				// key length from the first 4 bytes
				byte[] head = Arrays.copyOf(envelope, 4);
				// Same length rules as decryptResponse's second scheme: positive, below the total
				// minus 100, and both L and the remainder after L and 100 bytes multiples of 16.
				int saveKeyLength = SdkStorageUtils.bytesToIntLittleEndian(head);
				if ((saveKeyLength<=0) || (saveKeyLength >= envelope.length - 4 - 96) ||
						(((envelope.length - saveKeyLength - 4 - 96) % 16) != 0) ||
						((saveKeyLength % 16) != 0)) {
					throw new Exception("parameter error.");
				}

				byte[] encryptedDataKey = new byte[saveKeyLength];
				System.arraycopy(envelope, 4, encryptedDataKey, 0, saveKeyLength);
				int dataLength = envelope.length - 4 - saveKeyLength;
				byte[] encryptedData = new byte[dataLength];
				System.arraycopy(envelope, 4 + saveKeyLength, encryptedData, 0, dataLength);

				String signedPinCode = hashPair(userPIN, userID);
				String signedUserID = encryptUserData(userPIN, userID);
				if (SdkStorageUtils.isNullOrEmpty(signedPinCode) | SdkStorageUtils.isNullOrEmpty(signedUserID)){
					callback.onError("");
					return;
				}

				String savedUserCodeSign = getDenRandom(userID, signedUserID);
				if (savedUserCodeSign.isEmpty()){
					callback.onError("");
					return;
				}
				// Only the part after the encrypted key goes to the native step and, base64
				// encoded, to the server.
				byte[] clientdk = clientDecrypt( SdkStorageUtils.base64Decode(savedUserCodeSign),encryptedData);
				if (clientdk==null || clientdk.length == 0){
					callback.onError("");
					return;
				}
				final String encryPt1 = SdkStorageUtils.base64Encode(clientdk);

				// send request
				CertRequestSender certRequestSender = new CertRequestSender(this.context);
				final String base64EncryptedData = SdkStorageUtils.base64Encode(encryptedData);
				final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);
				certRequestSender.sendSm2DecEnvBx(appID, version, serverAccessToken, userID, signedPinCode,
						encryPt1, base64EncryptedData, AndroidID, new ObjectCallback() {
							@Override
							public void onObject(Object object) {
								sendStringMessage(100, "");
							}

							@Override
							public void onRecord(SignedEnvelope.EnvelopeBody record) {
								sendStringMessage(101, record.message);
							}
						});
				setStringCallback(callback);
			} else{
				throw new Exception("unknown CA error.");
			}
		}catch (Throwable e){
			throw sneakyThrow(e);
		}

	}

	/**
	 * 发送带附加信息的请求，成功时回调服务端返回的结果
	 *
	 * @param appID        appid
	 * @param version      version
	 * @param serverAccessToken    serverAccessToken
	 * @param userID       用户id
	 * @param userPIN      属主口令code
	 * @param extra        extra信息
	 * @param callback     回调
	 */
	public void sendExtraRequest(final String appID, final String version, final String serverAccessToken,
									 final String userID, final String userPIN, final String extra,
									 final MessageCallback callback) {
		// Sends extra with the PIN hash and Android ID through sendSm2GenCertUserInfo. It reports
		// the returned result text, or failure when it is empty.
		try {
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID) || SdkStorageUtils.isNullOrEmpty(userPIN) || SdkStorageUtils.isNullOrEmpty(extra) || callback == null) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			final String pinCodeSignature = hashPair(userPIN, userID);

			// send request
			CertRequestSender certRequestSender = new CertRequestSender(this.context);
			final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);

			certRequestSender.sendSm2GenCertUserInfo(appID, version, serverAccessToken, userID, pinCodeSignature, AndroidID, extra, new ObjectCallback() {
				@Override
				public void onObject(Object object) {
					ReplyEnvelope replyEnvelope = (ReplyEnvelope) object;
					String reciveMessage = replyEnvelope.Data.responseInfo.result;
					if (reciveMessage != null && !reciveMessage.isEmpty()) {
						sendStringMessage(100, reciveMessage);
					} else {
						sendStringMessage(101, "");
					}
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					sendStringMessage(101, record.message);
				}
			});
			setStringCallback(callback);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 发送带PIN签名的用户请求
	 *
	 * @param appID        appid
	 * @param version      version
	 * @param serverAccessToken    serverAccessToken
	 * @param userID       用户id
	 * @param userPIN      属主口令code
	 * @param callback     回调
	 */
	public void sendPinRequest(final String appID, final String version, final String serverAccessToken,
									 final String userID, final String userPIN,
									 final MessageCallback callback) {
		// Sends the PIN hash and Android ID through sendSm2RevokeCertSwca; any accepted reply
		// reports an empty string.
		try {
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID) || SdkStorageUtils.isNullOrEmpty(userPIN) || callback == null) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			final String pinCodeSignature = hashPair(userPIN, userID);

			// send request
			CertRequestSender certRequestSender = new CertRequestSender(this.context);
			final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);

			certRequestSender.sendSm2RevokeCertSwca(appID, version, serverAccessToken, userID, pinCodeSignature, AndroidID, new ObjectCallback() {
				@Override
				public void onObject(Object object) {
					sendStringMessage(100, "");
				}

				@Override
				public void onRecord(SignedEnvelope.EnvelopeBody record) {
					sendStringMessage(101, record.message);
				}
			});
			setStringCallback(callback);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 分步解密数字信封
	 *
	 * @param appID        appid
	 * @param version      version
	 * @param serverAccessToken    serverAccessToken
	 * @param userID       用户id
	 * @param userPIN      用户PIN
	 * @param envelope     数字信封信息
	 * @param modeSave     算法类型，0x40 或 0x41
	 * @param encTypeSave  分组模式，0x30 不使用 iv，0x31 使用 iv
	 * @param iv           iv值
	 * @param callback     回调
	 * @throws IOException
	 */
	public void stepDecryptEnvelope(final String appID, final String version, final String serverAccessToken, final String userID,
									final String userPIN, final byte[] envelope,
									final int modeSave, final int encTypeSave, final byte[] iv,
									final MessageCallback callback)
			throws IOException {
		// Variant of decryptEnvelope where the server works first. Only the two coordinates go
		// out, with the PIN hash. The returned stepKey is processed by stepDecrypt with the stored
		// value, then merged with the full ciphertext by combineDecrypt. The same length rules
		// then pick the key.
		try {
			if (SdkStorageUtils.isNullOrEmpty(appID) || SdkStorageUtils.isNullOrEmpty(userID)
					|| callback == null || envelope == null || envelope.length == 0) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			ASN1Sequence signedData = (ASN1Sequence)new ASN1InputStream(envelope).readObject();
			ASN1Sequence content = (ASN1Sequence)signedData.getObjectAt(1);
			ASN1BitString k = (ASN1BitString)signedData.getObjectAt(3);
			byte[] dek = k.getBytes();
			if (dek==null || dek.length == 0){
				throw new Exception("parse digital envelope error.");
			}
			ASN1Integer ga = (ASN1Integer)content.getObjectAt(0);
			ASN1Integer gb = (ASN1Integer)content.getObjectAt(1);
			ASN1OctetString managerPublicKey = (DEROctetString)content.getObjectAt(2);
			ASN1OctetString randSave = (DEROctetString)content.getObjectAt(3);
			byte[] combData = new byte[32*3 + randSave.getOctets().length];
			System.arraycopy(ByteUtils.toFixed32Bytes(ga.getValue()), 0, combData, 0, 32);
			System.arraycopy(ByteUtils.toFixed32Bytes(gb.getValue()), 0, combData, 32, 32);
			System.arraycopy(managerPublicKey.getOctets(), 0, combData, 64, 32);
			System.arraycopy(randSave.getOctets(), 0, combData, 96, randSave.getOctets().length);
			// First 64 bytes of the assembled ciphertext: the x and y coordinates, sent without
			// the hash or the tail.
			byte[] sdata = Arrays.copyOf(combData, 32*2);
			String signedPinCode = hashPair(userPIN, userID);
			final int mode = modeSave;
			final int encType = encTypeSave;
			final byte[] cid = combData;
			// send request
			CertRequestSender certRequestSender = new CertRequestSender(this.context);
			final String AndroidID = SdkStorageUtils.getAndroidId(this.context, userID);
			// The PIN hash is computed before dispatch; the local unlock key is computed only in
			// the reply handler, from the PIN the callback captures.
			certRequestSender.sendSm2DataDecServer(appID, version, serverAccessToken, userID,
					signedPinCode, SdkStorageUtils.base64Encode(sdata), AndroidID, new ObjectCallback() {
						@Override
						public void onObject(Object object) {
							ReplyEnvelope replyEnvelope = (ReplyEnvelope) object;
							String receiveMsg = replyEnvelope.Data.responseInfo.stepKey;
							if (receiveMsg == null || receiveMsg.isEmpty()) {
								sendStringMessage(101, "");
								return;
							}
							byte[] encryptedMessage = SdkStorageUtils.base64Decode(receiveMsg);
							if (encryptedMessage != null && encryptedMessage.length != 0) {
								String signedUserID = encryptUserData(userPIN, userID);
								if (SdkStorageUtils.isNullOrEmpty(signedUserID)) {
									sendStringMessage(101, "");
									return;
								}

								String savedUserCodeSign = getDenRandom(userID, signedUserID);
								if (savedUserCodeSign.isEmpty()) {
									sendStringMessage(101, "");
									return;
								}

								byte[] cKey = SdkStorageUtils.base64Decode(savedUserCodeSign);
								// The stored value and the server's stepKey bytes go to
								// stepDecrypt; its result is then merged with the full ciphertext.
								byte[] symmetrickey = stepDecrypt(cKey, encryptedMessage);
								if (symmetrickey == null || symmetrickey.length == 0) {
									sendStringMessage(101, "");
									return;
								}
								byte[] subKey = combineDecrypt(symmetrickey, cid);
								if (subKey != null && subKey.length != 0) {
									byte[] decData = null;
									// Unlike decryptEnvelope, mode and encType are not checked
									// beforehand. Unknown values leave decData null and end in
									// 101.
									if (mode == 0x40) {
										if (encType == 0x30) {
											try {
												decData = CryptoUtils.aesEcbDecrypt(dek, subKey, 32);
											} catch (Exception e) {
											}
										}
										if (encType == 0x31) {
											try {
												decData = CryptoUtils.aesCbcDecrypt(dek, subKey, iv, 32);
											} catch (Exception e) {
											}
										}
									}
									if (mode == 0x41) {
										if (encType == 0x30) {
											try {
												decData = CryptoUtils.sm4EcbDecrypt(dek, subKey);
											} catch (Exception e) {
											}
										}
										if (encType == 0x31) {
											try {
												decData = CryptoUtils.sm4CbcDecrypt(dek, subKey, iv);
											} catch (Exception e) {
											}
										}
									}
									if (decData == null || decData.length == 0) {
										sendStringMessage(101, "");
										return;
									}
									if (decData.length == 32) {
										sendStringMessage(100, SdkStorageUtils.base64Encode(decData));
										return;
									}
									if (decData.length == 33 && decData[0] == 0) {
										byte[] decDatas = new byte[32];
										System.arraycopy(decData, 1, decDatas, 0, 32);
										sendStringMessage(100, SdkStorageUtils.base64Encode(decDatas));
										return;
									}
									if (decData.length <= 140) {
										sendStringMessage(101, "");
										return;
									}
									// the key is the second element of the sequence held in the third element
									ASN1Sequence signedData = null;
									try {
										ASN1OctetString message = (DEROctetString) ((ASN1Sequence) new ASN1InputStream(decData).readObject()).getObjectAt(2);
										byte[] mess = message.getOctets();
										signedData = (ASN1Sequence) new ASN1InputStream(mess).readObject();
									} catch (Exception e) {
									}
									if (signedData == null) {
										sendStringMessage(101, "");
										return;
									}
									byte[] keyData;
									try {
										ASN1Integer gb = (ASN1Integer) signedData.getObjectAt(1);
										keyData = BigIntegers.asUnsignedByteArray(32, gb.getValue());
									} catch (Exception e) {
										keyData = decData;
									}
									if (keyData != null && keyData.length == 32) {
										sendStringMessage(100, SdkStorageUtils.base64Encode(keyData));
										return;
									}
									if (keyData != null && keyData.length == 33 && keyData[0] == 0) {
										byte[] decDatas = new byte[32];
										System.arraycopy(keyData, 1, decDatas, 0, 32);
										sendStringMessage(100, SdkStorageUtils.base64Encode(decDatas));
										return;
									}
									sendStringMessage(101, "");
								} else {
									sendStringMessage(101, "");
								}
							} else {
								sendStringMessage(101, "");
							}

						}

						@Override
						public void onRecord(SignedEnvelope.EnvelopeBody record) {
							sendStringMessage(101, record.message);
						}
					});
			setStringCallback(callback);
		}catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

    // Prepare client decryption material and send the encrypted envelope for decryption.
    public void decryptAndCommit(final String appId, final String certSn, final String userKey, final String userId,
                                 final String pin, final byte[] encryptedEnvelope, final MessageCallback callback) throws IOException {
        // Builds the assembled ciphertext from a DER envelope as in decryptEnvelope and prepares
        // the client-side value with the stored value. Both go, base64 encoded, to
        // sendSm2DecEnvGld. Any accepted reply reports an empty string. The bit string at element
        // 3 must only be non-empty; it is not sent.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) || callback == null ||
                    encryptedEnvelope == null || encryptedEnvelope.length == 0) {
                throw new Exception("");
            }

            ASN1InputStream supplier = new ASN1InputStream(encryptedEnvelope);
            ASN1Sequence top = (ASN1Sequence) supplier.readObject();

            ASN1Sequence c = (ASN1Sequence) top.getObjectAt(1);

            ASN1BitString mac = (ASN1BitString) top.getObjectAt(3);
            byte[] hMac = mac.getBytes();
            if (hMac == null || hMac.length == 0) {
                throw new Exception("");
            }

            ASN1Integer bX = (ASN1Integer) c.getObjectAt(0);
            ASN1Integer bY = (ASN1Integer) c.getObjectAt(1);
            ASN1OctetString R = (DEROctetString) c.getObjectAt(2);
            ASN1OctetString S = (DEROctetString) c.getObjectAt(3);

            // Layout as elsewhere: x, y, the first 32 bytes of R's octets, then S's octets.
            byte[] cipherPara = new byte[S.getOctets().length + 96];
            System.arraycopy(ByteUtils.toFixed32Bytes(bX.getValue()), 0, cipherPara, 0, 32);
            System.arraycopy(ByteUtils.toFixed32Bytes(bY.getValue()), 0, cipherPara, 32, 32);
            System.arraycopy(R.getOctets(), 0, cipherPara, 64, 32);
            System.arraycopy(S.getOctets(), 0, cipherPara, 96, S.getOctets().length);

            String authKey = hashPair(pin, userId);
            String protectedData = encryptUserData(pin, userId);
            if (SdkStorageUtils.isNullOrEmpty(authKey) | SdkStorageUtils.isNullOrEmpty(protectedData)) {
                callback.onError("");
                return;
            }

            // Stored value for userId; the local variable name aside, it is the value getDenRandom
            // returns for this PIN.
            String privateKey = getDenRandom(userId, protectedData);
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

            // Sends the assembled ciphertext and the client-side value separately, with the PIN
            // hash and Android ID.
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
        // Sends the PIN hash, the Android ID and extraData through sendSm2UpdateCertSwca. It
        // reports the returned result text, or failure when it is empty. extraData is not checked
        // and may be null.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || callback == null) {
                throw new Exception("");
            }

            String authKey = hashPair(pin, userId);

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
        // Two-step decryption where the server works first: the first 64 bytes go out with the PIN
        // hash. The returned stepKey goes through stepDecrypt with the stored value, and that
        // result is merged with the full input by combineDecrypt. Inputs shorter than 97 bytes are
        // rejected.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) ||
                    callback == null || requestUuidBytes == null || requestUuidBytes.length == 0) {
                throw new Exception("");
            }
            if (requestUuidBytes.length < 97) {
                throw new Exception("");
            }

            String authKey = hashPair(pin, userId);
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
                            String dataBase64 = replyEnvelope.Data.responseInfo.stepKey;
                            if (dataBase64 == null || dataBase64.isEmpty()) {
                                sendStringMessage(101, "");
                                return;
                            }
                            byte[] data = SdkStorageUtils.base64Decode(dataBase64);
                            if (data == null || data.length == 0) {
                                sendStringMessage(101, "");
                                return;
                            }

                            // The local unlock key is derived only after the server replies, from
                            // the captured PIN and userId.
                            String protectedData = encryptUserData(pin, userId);
                            if (SdkStorageUtils.isNullOrEmpty(protectedData)) {
                                sendStringMessage(101, "");
                                return;
                            }
                            String privateKey = getDenRandom(userId, protectedData);
                            if (privateKey.isEmpty()) {
                                sendStringMessage(101, "");
                                return;
                            }

                            byte[] keyBuffer = SdkStorageUtils.base64Decode(privateKey);

                            byte[] captured = stepDecrypt(keyBuffer, data);
                            // stepDecrypt must return exactly 64 bytes; any other length reports
                            // 101 without calling combineDecrypt.
                            if (captured != null && captured.length == 64) {
                                // The full input, not just the 64 bytes sent, is merged with the
                                // step result.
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
        // Registers a fresh native key pair through sendSm2RegistCertUserInfo with uuid and the
        // public key. The reply's signature is saved together with the encrypted private key by
        // checkCertAndSignature, and the signature is reported. A failed save reports 101.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) ||
                    SdkStorageUtils.isNullOrEmpty(pin) || SdkStorageUtils.isNullOrEmpty(uuid) || callback == null) {
                throw new Exception("");
            }

            byte[] privateKey = registerClient();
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

            String authKey = hashPair(pin, userId);
            String protectedData = encryptUserData(pin, userId);
            if (SdkStorageUtils.isNullOrEmpty(authKey) | SdkStorageUtils.isNullOrEmpty(protectedData)) {
                callback.onError("");
                return;
            }

            CertRequestSender requestSender = new CertRequestSender(context);

            requestSender.sendSm2RegistCertUserInfo(appId, certSn, userKey, userId, authKey, androidId,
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
        // Same preparation as decryptAndCommit: the assembled ciphertext and client-side value are
        // sent base64 encoded. The only difference is sendSm2DecGbEnvByServer in place of
        // sendSm2DecEnvGld, and any accepted reply reports an empty string.
        try {
            if (SdkStorageUtils.isNullOrEmpty(appId) || SdkStorageUtils.isNullOrEmpty(userId) || callback == null ||
                    encryptedEnvelope == null || encryptedEnvelope.length == 0) {
                throw new Exception("");
            }

            ASN1InputStream supplier = new ASN1InputStream(encryptedEnvelope);
            ASN1Sequence top = (ASN1Sequence) supplier.readObject();

            ASN1Sequence c = (ASN1Sequence) top.getObjectAt(1);

            ASN1BitString mac = (ASN1BitString) top.getObjectAt(3);
            byte[] hMac = mac.getBytes();
            if (hMac == null || hMac.length == 0) {
                throw new Exception("");
            }

            ASN1Integer bX = (ASN1Integer) c.getObjectAt(0);
            ASN1Integer bY = (ASN1Integer) c.getObjectAt(1);
            ASN1OctetString R = (DEROctetString) c.getObjectAt(2);
            ASN1OctetString S = (DEROctetString) c.getObjectAt(3);

            byte[] cipherPara = new byte[S.getOctets().length + 96];
            System.arraycopy(ByteUtils.toFixed32Bytes(bX.getValue()), 0, cipherPara, 0, 32);
            System.arraycopy(ByteUtils.toFixed32Bytes(bY.getValue()), 0, cipherPara, 32, 32);
            System.arraycopy(R.getOctets(), 0, cipherPara, 64, 32);
            System.arraycopy(S.getOctets(), 0, cipherPara, 96, S.getOctets().length);

            String authKey = hashPair(pin, userId);
            String protectedData = encryptUserData(pin, userId);
            if (SdkStorageUtils.isNullOrEmpty(authKey) | SdkStorageUtils.isNullOrEmpty(protectedData)) {
                callback.onError("");
                return;
            }

            String privateKey = getDenRandom(userId, protectedData);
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

            // Same arguments as decryptAndCommit's request, in the same order.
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
        // At call sites T is inferred as RuntimeException, so the compiler asks for no throws
        // clause, while the unchecked cast leaves the object untouched. A checked exception thus
        // reaches the caller without wrapping. Callers write throw sneakyThrow(x) so the compiler
        // knows control does not continue.
        throw (T) thrown;
    }
}
