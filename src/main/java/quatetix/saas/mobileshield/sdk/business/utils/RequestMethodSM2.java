package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatetix.saas.R;

public class RequestMethodSM2 {
    Context context;
    static {
        System.loadLibrary("SM2Partition");
    }


    private class ListHandler extends Handler {

        private final WeakReference<Context> contextWeakReference;
        private quatetix.saas.mobileshield.sdk.business.callback.ListCallback listener;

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
                        this.listener.onSuccess((List<String>)msg.obj);
                        break;
                    case 101:
                        this.listener.onFailure((String) msg.obj);
                        break;
                    default:break;
                }
            }

        }
    }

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


    private CallbackHandler requsetHandler=null;

    private MapHandler responseHandler=null;

    private CodeHandler codeHandler=null;

    private Map<String,String> headers=null;

    private ListHandler listHandler=null;

    private KeyState callbackHandler=null;

    public RequestMethodSM2(Context context){
        this.context=context;
    }

    static String extractUserId(String username) throws Exception{
        try{
            if(username!=null&&username.length()>6){
                String prefix=username.substring(0,6);
                if(prefix.endsWith("_")){
                    return prefix.substring(0,5);
                }
            }
        }catch(Exception e){
            throw new Exception("username is illegal.");
        }
        throw new Exception("username is illegal.");
    }

    private void sendCodeMessage(int type, int code, String string){
        if(codeHandler!=null){
            Message message = new Message();
            message.what=type;
            message.obj=string;
            message.arg1=code;
            codeHandler.sendMessage(message);
        }
    }

    private void sendListMessage(int type, Object object){
        if(listHandler!=null){
            Message message = new Message();
            message.what=type;
            message.obj=object;
            listHandler.sendMessage(message);
        }
    }

    private void sendStringMessage(int type, String string){
        if(requsetHandler!=null){
            Message message = new Message();
            message.what=type;
            message.obj=string;
            requsetHandler.sendMessage(message);
        }
    }

    // Signs the data as a certificate-bound envelope; the signature itself is produced jointly with the server.
    private void coSignWithCertificate(int requestCode, String account, String uid, String token, String keyAlias, String pin, byte[] data, String certificate, String signAlgorithm, quatetix.saas.mobileshield.sdk.business.callback.CodeCallback callback){
        X509Certificate[] certificates = new X509Certificate[1];
        byte[] toSign = null;
        a.d.a.d.g cert;
        try{
            cert = a.d.a.d.g.a(SecurityUtils.base64Decode(certificate));
        }catch(Exception e){
            e.printStackTrace();
            cert = null;
        }
        certificates[0] = cert;
        byte[] businessData = clientBusinessData();
        if(businessData!=null&&businessData.length!=0){
            CoSignData coSignData = null;
            try{
                coSignData = new CoSignData(businessData);
            }catch(Exception e){}
            if(coSignData!=null&&coSignData.getPublicKey().getEncoded()!=null&&coSignData.getPublicKey().getEncoded().length!=0&&coSignData.getPrivateKey()!=null&&coSignData.getPrivateKey().length!=0){
                byte[] privateKey = coSignData.getPrivateKey();
                String publicKey = SecurityUtils.base64Encode(coSignData.getPublicKey().getEncoded());
                a.d.a.a.a_2 signer = null;
                try{
                    signer = new a.d.a.a.a_2(null, certificates, signAlgorithm, new Date());
                    signer.b(data);
                    toSign = signer.c();
                }catch(Exception e){}
                if(signer!=null&&toSign!=null&&toSign.length!=0){
                    String pinHash = hashPair(pin, keyAlias);
                    String userData = encryptUserData(pin, keyAlias);
                    if(!SecurityUtils.isNullOrEmpty(pinHash)&&!SecurityUtils.isNullOrEmpty(userData)){
                        a.d.a.a.a_2 envelope = signer;
                        new quatetix.saas.mobileshield.sdk.api.request.SignRequestSender(context)
                                .requestCoSign(account, uid, token, keyAlias, SecurityUtils.base64Encode(toSign), pinHash, publicKey, SecurityUtils.getAndroidId(context, keyAlias),
                                (Object) new quatetix.saas.mobileshield.sdk.business.callback.RequestListener() {
                            @Override
                            public void onResponse(Object response) {
                                String denRandom = getDenRandom(keyAlias, userData);
                                byte[] randomBytes = SecurityUtils.base64Decode(denRandom);
                                if(!SecurityUtils.isNullOrEmpty(denRandom)&&randomBytes!=null&&randomBytes.length!=0){
                                    quatetix.saas.mobileshield.sdk.business.data.model.response.SignResponseData.ResponseInfo responseInfo = ((quatetix.saas.mobileshield.sdk.business.data.model.response.SignResponse) response).Data.responseInfo;
                                    String signR = responseInfo.signR;
                                    String signS2 = responseInfo.signS2;
                                    String signS3 = responseInfo.signS3;
                                    if(signR!=null&&signS2!=null&&signS3!=null&&!signR.isEmpty()&&!signS2.isEmpty()&&!signS3.isEmpty()){
                                        byte[] rBytes = SecurityUtils.base64Decode(signR);
                                        byte[] s2Bytes = SecurityUtils.base64Decode(signS2);
                                        byte[] s3Bytes = SecurityUtils.base64Decode(signS3);
                                        if(rBytes!=null&&rBytes.length!=0&&s2Bytes!=null&&s2Bytes.length!=0&&s3Bytes!=null&&s3Bytes.length!=0){
                                            byte[] signature = combineSignature(randomBytes, privateKey, rBytes, s2Bytes, s3Bytes);
                                            if(signature!=null&&signature.length!=0){
                                                byte[] signedData = new byte[0];
                                                try{
                                                    signedData = envelope.c(a.d.a.d.f.b(signature).d());
                                                }catch(Exception e){}
                                                if(signedData!=null&&signedData.length!=0){
                                                    sendCodeMessage(100, requestCode, SecurityUtils.base64Encode(signedData));
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                sendCodeMessage(101, requestCode, "");
                            }

                            @Override
                            public void onError(quatetix.saas.mobileshield.sdk.business.data.model.ErrorResponse.ErrorInfo error) {
                                sendCodeMessage(101, requestCode, error.message);
                            }
                        });
                        setCodeCallback(callback);
                        return;
                    }
                }
            }
        }
        callback.onFailure(requestCode, "");
    }

    // Signs the data jointly with the server and returns the raw signature.
    private void coSign(int requestCode, String account, String uid, String token, String keyAlias, String pin, byte[] data, quatetix.saas.mobileshield.sdk.business.callback.CodeCallback callback){
        String encodedData = SecurityUtils.base64Encode(data);
        byte[] businessData = clientBusinessData();
        if(businessData!=null&&businessData.length!=0){
            CoSignData coSignData = null;
            try{
                coSignData = new CoSignData(businessData);
            }catch(Exception e){}
            if(coSignData!=null&&coSignData.getPublicKey().getEncoded()!=null&&coSignData.getPublicKey().getEncoded().length!=0&&coSignData.getPrivateKey()!=null&&coSignData.getPrivateKey().length!=0){
                byte[] privateKey = coSignData.getPrivateKey();
                String publicKey = SecurityUtils.base64Encode(coSignData.getPublicKey().getEncoded());
                String pinHash = hashPair(pin, keyAlias);
                String userData = encryptUserData(pin, keyAlias);
                if(!SecurityUtils.isNullOrEmpty(pinHash)&&!SecurityUtils.isNullOrEmpty(userData)){
                    new quatetix.saas.mobileshield.sdk.api.request.SignRequestSender(context)
                            .requestCoSign(account, uid, token, keyAlias, encodedData, pinHash, publicKey, SecurityUtils.getAndroidId(context, keyAlias),
                            (Object) new quatetix.saas.mobileshield.sdk.business.callback.RequestListener() {
                        @Override
                        public void onResponse(Object response) {
                            String denRandom = getDenRandom(keyAlias, userData);
                            byte[] randomBytes = SecurityUtils.base64Decode(denRandom);
                            if(!SecurityUtils.isNullOrEmpty(denRandom)&&randomBytes!=null&&randomBytes.length!=0){
                                quatetix.saas.mobileshield.sdk.business.data.model.response.SignResponseData.ResponseInfo responseInfo = ((quatetix.saas.mobileshield.sdk.business.data.model.response.SignResponse) response).Data.responseInfo;
                                String signR = responseInfo.signR;
                                String signS2 = responseInfo.signS2;
                                String signS3 = responseInfo.signS3;
                                if(signR!=null&&signS2!=null&&signS3!=null&&!signR.isEmpty()&&!signS2.isEmpty()&&!signS3.isEmpty()){
                                    byte[] rBytes = SecurityUtils.base64Decode(signR);
                                    byte[] s2Bytes = SecurityUtils.base64Decode(signS2);
                                    byte[] s3Bytes = SecurityUtils.base64Decode(signS3);
                                    if(rBytes!=null&&rBytes.length!=0&&s2Bytes!=null&&s2Bytes.length!=0&&s3Bytes!=null&&s3Bytes.length!=0){
                                        byte[] signature = combineSignature(randomBytes, privateKey, rBytes, s2Bytes, s3Bytes);
                                        if(signature!=null&&signature.length!=0){
                                            sendCodeMessage(100, requestCode, SecurityUtils.base64Encode(signature));
                                            return;
                                        }
                                    }
                                }
                            }
                            sendCodeMessage(101, requestCode, "");
                        }

                        @Override
                        public void onError(quatetix.saas.mobileshield.sdk.business.data.model.ErrorResponse.ErrorInfo error) {
                            sendCodeMessage(101, requestCode, error.message);
                        }
                    });
                    setCodeCallback(callback);
                    return;
                }
            }
        }
        callback.onFailure(requestCode, "");
    }

    private void sendObjectMessage(int type, quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo object){
        if(callbackHandler!=null){
            Message message = new Message();
            message.what=type;
            message.obj=object;
            callbackHandler.sendMessage(message);
        }
    }

    private void sendMapMessage(HashMap<String,String> resultMap){
        if(responseHandler!=null){
            Message message = new Message();
            message.what=100;
            message.obj=resultMap;
            responseHandler.sendMessage(message);
        }
    }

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

    private void setListHandler(ListHandler handler) {
        this.listHandler = handler;
    }

    private void setObjectHandler(KeyState handler){
        this.callbackHandler=handler;
    }

    private boolean checkCertificate(String keyAlias, String userId, String certContent, String signContent){
        String keyStr = SecurityUtils.encryptWithKey(certContent + signContent, userId.substring(0,16));
        return SecurityUtils.saveDenRandom(context, keyAlias, keyStr, "", 256);
    }

    public static boolean verifyCertSignature(byte[] certificate, byte[] digest, byte[] signature) throws quatetix.saas.mobileshield.sdk.MobileShieldException{
        if(certificate==null||digest==null||digest.length==0||certificate.length==0||signature==null||signature.length==0){
            throw new quatetix.saas.mobileshield.sdk.MobileShieldException("parameterIsEmptyOrNull");
        }
        if(digest.length!=32){
            throw new quatetix.saas.mobileshield.sdk.MobileShieldException("wrong plaintext length:" + digest.length);
        }
        if(signature.length!=64){
            throw new quatetix.saas.mobileshield.sdk.MobileShieldException("wrong signature length: length of SM2 signature ,can't be "
                    + signature.length + ". only can be byte[64], please check length.");
        }
        a.d.a.d.g cert;
        try{
            cert = a.d.a.d.g.a(certificate);
        }catch(IOException e){
            throw new quatetix.saas.mobileshield.sdk.MobileShieldException("the format of cert is incorrect,please check the format");
        }
        a.d.a.d.d_2 publicKeyInfo;
        try{
            publicKeyInfo = a.d.a.d.d_2.a(cert.getPublicKey().getEncoded());
        }catch(IOException e){
            throw new quatetix.saas.mobileshield.sdk.MobileShieldException("key transform NORMAL_ERROR");
        }
        byte[] publicKey = publicKeyInfo.a();
        byte[] rBytes = new byte[32];
        byte[] sBytes = new byte[32];
        System.arraycopy(signature, 0, rBytes, 0, 32);
        System.arraycopy(signature, 32, sBytes, 0, 32);
        BigInteger r = a.d.a.c.e_2.b(rBytes);
        BigInteger s = a.d.a.c.e_2.b(sBytes);
        // A raw 64-byte key gets the uncompressed point prefix 0x04
        if(publicKey.length==64){
            byte[] fullKey = new byte[65];
            fullKey[0] = 4;
            System.arraycopy(publicKey, 0, fullKey, 1, publicKey.length);
            publicKey = fullKey;
        }
        a.d.a.b.c_2 sm2 = a.d.a.b.c_2.a();
        a.c.d.a.e_2 point = sm2.h.a(publicKey);
        a.d.a.b.d_2 result = new a.d.a.b.d_2();
        result.a = r;
        result.b = s;
        sm2.a(digest, point, r, s, result);
        return result.a.equals(result.c);
    }

    private byte[] registerClient(){
        return clientRegister(null);
    }

    private byte[] combineSignature(byte[] random, byte[] privateKey, byte[] signR, byte[] signS2, byte[] signS3){
        CoSignData coSignData = new CoSignData();
        coSignData.setBits(256);
        coSignData.setR(signR);
        coSignData.setS2(signS2);
        coSignData.setS3(signS3);
        return combineSign(random, privateKey, coSignData.toByteArray());
    }

    private String hashPair(String first, String second){
        return hashString(first + second);
    }

    private String decryptDeviceId(String encrypted, String keyAlias, String key){
        String androidId = SecurityUtils.getAndroidId(context, keyAlias);
        String decrypted = SecurityUtils.decryptWithKey(encrypted, key.substring(0,16));
        if(decrypted!=null&&!decrypted.isEmpty()){
            return decrypted.substring(decrypted.length() - androidId.length(), decrypted.length());
        }
        return "";
    }

    private void sendErrorMessage(int code, String error){
        if(responseHandler!=null){
            Message message = new Message();
            message.what=101;
            message.obj=error;
            message.arg1=code;
            responseHandler.sendMessage(message);
        }
    }

    private boolean checkCertAndSignature(String keyAlias,String userId,String crt,String signed,String deviceId){
        boolean res1 = SecurityUtils.savePubKey(context,keyAlias,deviceId,"",256);
        String keyStr = SecurityUtils.encryptWithKey(crt + signed, userId.substring(0,16));
        boolean res2 = SecurityUtils.saveDenRandom(context, keyAlias, keyStr, "", 256);
        return res1&&res2;
    }

    private boolean verifyNative(byte[] key, byte[] data, byte[] signature){
        return verify(data, key, signature);
    }

    private byte[] clientBusinessData(){
        return clientBusiness(null);
    }

    // SM3 digest of the UTF-8 bytes
    private String hashString(String input){
        byte[] bytes = input.getBytes(Charset.forName("utf-8"));
        byte[] digest = new byte[32];
        a.d.a.b.g sm3 = new a.d.a.b.g();
        sm3.a(bytes, 0, bytes.length);
        sm3.a(digest, 0);
        return SecurityUtils.base64Encode(digest);
    }

    final String getDenRandom(String keyAlias, String userData){
        HashMap<String,String> map = SecurityUtils.getDenRandomEntries(context, keyAlias, "", 256);
        String androidId = SecurityUtils.getAndroidId(context, keyAlias);
        if(map!=null){
            String decrypted = SecurityUtils.decryptWithKey(map.get("DenrandomSM2256"), userData.substring(0,16));
            if(decrypted!=null&&!decrypted.isEmpty()){
                if(androidId.equals(decrypted.substring(decrypted.length() - androidId.length(), decrypted.length()))){
                    return decrypted.substring(0, decrypted.length() - androidId.length());
                }
                return "";
            }
            return "";
        }
        return "";
    }

    private native byte[] clientBusiness(byte[] data);

    private native byte[] clientDecrypt(byte[] data, byte[] key);

    private native byte[] clientRegister(byte[] data);

    private native byte[] combineSign(byte[] random, byte[] privateKey, byte[] serverSign);

    private native byte[] encrypt(byte[] data, byte[] key);

    private native boolean verify(byte[] data, byte[] key, byte[] signature);

    public String encryptUserData(String username, String password){
        boolean configured = true;
        try{
            configured = context.getResources().getBoolean(R.bool.pin_process);
        }catch(Exception e){}
        String mixedStr = configured?(username+"0"+password):(SecurityUtils.getAndroidId(context,password)+password);
        return hashString(mixedStr);
    }

    public String fetchPinData(String keyAlias, String uid, String token) throws quatetix.saas.mobileshield.sdk.business.network.BusinessException{
        try{
            if(SecurityUtils.isNullOrEmpty(uid)||SecurityUtils.isNullOrEmpty(keyAlias))throw new Exception("parameterIsEmptyOrNull");
            HashMap<String,String> valueMap = SecurityUtils.getPubKeyEntries(context,keyAlias,"",256);
            String pinProvided = (valueMap!=null)?valueMap.get(""):null;
            if(SecurityUtils.isNullOrEmpty(pinProvided))throw new quatetix.saas.mobileshield.sdk.business.network.BusinessException("");
            quatetix.saas.mobileshield.sdk.postinfo.service.cert.CertServiceImpl certService = new quatetix.saas.mobileshield.sdk.postinfo.service.cert.CertServiceImpl(context,uid,token);
            certService.setExtraParams(headers);
            String pinHost = certService.getKeyInfo(keyAlias,256,"").info.keyValue;
            if(!pinProvided.equals(pinHost)){
                throw new quatetix.saas.mobileshield.sdk.business.network.BusinessException("");
            }
            boolean files = SecurityUtils.hasKeyFiles(context,keyAlias,"",256);
            if(!files)throw new quatetix.saas.mobileshield.sdk.business.network.BusinessException("");
            return pinProvided;
        }catch(Throwable throwable){
            throw rethrow$(throwable);
        }
    }



}
