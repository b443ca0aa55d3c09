package quatetix.saas.mobileshield.sdk.business.utils;

import a.c.a.ae;
import a.c.a.ao;
import a.c.a.az;
import a.c.a.h_2;
import a.c.a.j_2;
import a.c.a.s;
import a.d.a.a.a_2;
import app.crypto.oid.e_2;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.network.ApiClient;

public class RequestMethodSM2 {
    Context context;

    private RequestMethodSM2.CallbackHandler requestHandler = null;
    private RequestMethodSM2.MapHandler responseHandler = null;
    private RequestMethodSM2.CodeHandler codeHandler = null;
    private RequestMethodSM2.KeyState callbackHandler = null;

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
                    String strEncryDeviceID = encryptWithPin(timeStamp, isUse);
                    String strEncryAndroidId = encryptUserData(timeStamp, isUse);
                    if(SdkStorageUtils.isNullOrEmpty(strEncryDeviceID)
                            || SdkStorageUtils.isNullOrEmpty(strEncryAndroidId)){
                        callback.onError(nonce);
                    }else{
                        //签名
                        String strSign = deriveSignature(map.get("Denrandom"), isUse, strEncryAndroidId);
                        // 再存储
                        map.put("ANDROIDID",strSign);

                        SdkStorageUtils.saveObjectMap(context, isUse, map);
                        callback.onNotice(nonce);
                    }
                }
            }
            setStringCallback(callback);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public void fetchStoredValue(String id, MessageCallback callback) {
        String nonce = "";
        try {
            if( SdkStorageUtils.isNullOrEmpty(id) || callback==null){
                throw new Exception("parameterIsEmptyOrNull");
            }
            String str = "";
            //获取指定id的公钥
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context, id, str, 256);
            if (mapPub != null) {
                str = mapPub.get(str);
            }
            if (str == null || str.isEmpty()) {
                callback.onError(nonce);
                return;
            }

            //获取返回值
            callback.onNotice(str);

        } catch (Throwable t) {
            throw this.rethrowUnchecked(t);
        }
    }

    public void encryptForStored(String id, byte[] data, MessageCallback callback) {
        String nonce = "";
        try {
            if (SdkStorageUtils.isNullOrEmpty(id) || callback == null || data == null || data.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            //定义局部变量
            SM2PublicKey p = null;
            String str = "";

            //获取指定id的公钥
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context, id, str, 256);
            if (mapPub != null) {
                str = mapPub.get(str);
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
                p = new SM2PublicKey(bytes);
            } catch (Exception e1) {

            }
            if (p == null || p.getX() == null || p.getX().length == 0 || p.getY() == null || p.getY().length == 0) {
                callback.onError(nonce);
                return;
            }

            //转换为SubjectPublicKeyInfo
            SubjectPublicKeyInfoFormat subjectPublicKeyInfoFormat = new SubjectPublicKeyInfoFormat();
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
            throw this.rethrowUnchecked(t);
        }
    }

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
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context, serviceId, str, 256);
            if (mapPub != null) {
                str = mapPub.get(str);
            } else {
                str = null;
            }
            byte[] pub = SdkStorageUtils.base64Decode(str);
            if (str == null || str.isEmpty() || pub == null || pub.length != 64) {
                callback.onError(nonce);
                return;
            }

            byte[] byX = new byte[32];
            byte[] byY = new byte[32];
            System.arraycopy(pub, 0, byX, 0, 32);
            System.arraycopy(pub, 32, byY, 0, 32);

            SubjectPublicKeyInfoFormat p = new SubjectPublicKeyInfoFormat();
            p.setVersion(256);
            p.setX(byX);
            p.setY(byY);

            if (!this.verifyWrapper(msgHash, p.toBytes(), sign)) {
                callback.onError(nonce);
                return;
            }

            //获取返回值
            callback.onNotice(nonce);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public boolean signAndUpload(String id, String password, String isUse, String userID, String pin) throws BusinessException {

        try {
            if( SdkStorageUtils.isNullOrEmpty(id) ||
                    SdkStorageUtils.isNullOrEmpty(userID) ||
                    SdkStorageUtils.isNullOrEmpty(pin)){
                throw new Exception("parameterIsEmptyOrNull");
            }
            String strEncryDeviceID = encryptWithPin(pin, userID);
            String strEncryAndroidId = encryptUserData(pin, userID);
            if( SdkStorageUtils.isNullOrEmpty(strEncryDeviceID)
                    || SdkStorageUtils.isNullOrEmpty(strEncryAndroidId)){
                throw new BusinessException("");
            }
            // 调用
            ApiClient apiClient = new ApiClient(context);
            apiClient.checkPinSm2(id,password,isUse,userID, strEncryDeviceID,SdkStorageUtils.getAndroidId(context,userID));

            String str = lookupSignature( userID,  strEncryAndroidId);
            byte[] signature = SdkStorageUtils.base64Decode(str);
            if(SdkStorageUtils.isNullOrEmpty(str) || signature == null || signature.length == 0) {
                throw new BusinessException("");
            }

            return true;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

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
            throw rethrowUnchecked(t);
        }
    }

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
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context, id, str, 256);
            if (mapPub != null) {
                str = mapPub.get(str);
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
            SubjectPublicKeyInfoFormat p = new SubjectPublicKeyInfoFormat();
            p.setVersion(256);
            p.setX(byX);
            p.setY(byY);
            if (!this.verifyWrapper(plaintext, p.toBytes(), sign)) {
                throw new BusinessException("");
            }
            return true;
        }catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public boolean verifyWithPublicKey(byte[] plaintext, byte[] cert) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CRLException, CertificateEncodingException {
        try {
            if(plaintext == null || plaintext.length==0 ||
                    cert ==null || cert.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            a_2 bcSm2Verify = new a_2(cert);
            bcSm2Verify.b(plaintext);
            return bcSm2Verify.b();
        }catch (Throwable t){
            throw this.rethrowUnchecked(t);
        }
    }

    public byte[] encryptWithStoredKey(String id, byte[] plaintext) throws BusinessException {
        try {
            if(SdkStorageUtils.isNullOrEmpty(id) ||plaintext == null || plaintext.length == 0) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            SM2PublicKey p = null;
            String str = "";
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries(context,id, str, 256);
            if (mapPub != null) {
                str = mapPub.get(str);
            }
            if (str == null || str.isEmpty()) {
                throw new BusinessException("");
            }
            byte[] pub = SdkStorageUtils.base64Decode(str);
            if (pub == null || pub.length == 0) {
                throw new BusinessException("");
            }

            try {
                p = new SM2PublicKey(pub);
            } catch (Exception e1) {

            }
            if (p == null || p.getX() == null || p.getX().length == 0 || p.getY() == null || p.getY().length == 0) {
                throw new BusinessException("");
            }
            SubjectPublicKeyInfoFormat subjectPublicKeyInfoFormat = new SubjectPublicKeyInfoFormat();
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
            throw rethrowUnchecked(t);
        }
    }

    public String readStoredValue(String id) throws BusinessException {
        try {
            if(SdkStorageUtils.isNullOrEmpty(id)){
                throw new Exception("parameterIsEmptyOrNull");
            }
            String str = "";
            HashMap<String, String> mapPub = SdkStorageUtils.getPubKeyEntries( context,id, str, 256);
            if(mapPub!=null){
                str = mapPub.get(str);
            }
            if(str == null || str.isEmpty()){
                throw new BusinessException("");
            }

            return str;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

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

            String strEncryDeviceID = encryptWithPin(pin, userID);

            CertRequestSender repeaterRequestSender = new CertRequestSender(context);
            repeaterRequestSender.sendSm2ImportP10(id,password,isUse,userID,strEncryDeviceID,p10,
                    SdkStorageUtils.getAndroidId(context,userID),new ObjectCallback(){
                        @Override
                        public void onObject(Object object) {
                            setObjectHandler(100, nonce);
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody object) {
                            setObjectHandler(101, object.message);
                        }
                    });

            setStringCallback(callback);
        } catch (Throwable t) {
            rethrowUnchecked(t);
        }
    }

    public void fetchRecord(String KID, String secret, String timestap, String username, String phoneNumber, MessageCallback callback) {
        String nonce = "";

        try {
            if (SdkStorageUtils.isNullOrEmpty(KID) ||
                    SdkStorageUtils.isNullOrEmpty(username) ||
                    SdkStorageUtils.isNullOrEmpty(phoneNumber) ||
                    callback == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            String userPin = encryptWithPin(phoneNumber, username);

            CertRequestSender repeaterRequestSender = new CertRequestSender(context);
            repeaterRequestSender.sendSm2GenCertSimple(KID, secret, timestap, username, userPin,
                    SdkStorageUtils.getAndroidId(context, username),new ObjectCallback(){
                    @Override
                    public void onObject(Object object) {
                        //响应对象
                        ReplyEnvelope replyEnvelope = (ReplyEnvelope)object;
                        String str = replyEnvelope.Data.responseInfo.value;
                        if(SdkStorageUtils.isNullOrEmpty(str)){
                            setObjectHandler(101,nonce);
                        }else{
                            setObjectHandler(100,str);
                        }
                    }

                    @Override
                    public void onRecord(SignedEnvelope.EnvelopeBody object) {
                        setObjectHandler(101, object.message);
                    }
                });

            setStringCallback(callback);

        } catch (Throwable t) {
            rethrowUnchecked(t);
        }
    }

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
            j_2 asn1InputStream = new j_2(data);
            ae asn1Sequence = (ae)asn1InputStream.c();

            ae data1 = (ae)asn1Sequence.a(1);

            h_2 rec = (h_2)asn1Sequence.a(3);
            byte[] recipientInfoBytes = rec.b();

            if((recipientInfoBytes == null || recipientInfoBytes.length == 0) ){
                throw new Exception("parse digital envelope error.");
            }
            ao asn1Integer1 = (ao)data1.a(0);
            ao asn1Integer2 = (ao)data1.a(1);
            s octetString = (az)data1.a(2);
            s octetString1 = (az)data1.a(3);
            byte[] digitalEnvelope = new byte[octetString1.b().length + 96];
            System.arraycopy(e_2.a(asn1Integer1.a()), 0, digitalEnvelope, 0, 32);
            System.arraycopy(e_2.a(asn1Integer2.a()), 0, digitalEnvelope, 32, 32);
            System.arraycopy(octetString.b(), 0, digitalEnvelope, 64, 32);
            System.arraycopy(octetString1.b(), 0, digitalEnvelope, 96, octetString1.b().length);

            String userPin = encryptWithPin(pin, phoneNumber);
            String strEncryAndroidId = encryptUserData(pin, phoneNumber);
            if( SdkStorageUtils.isNullOrEmpty(userPin) | SdkStorageUtils.isNullOrEmpty(strEncryAndroidId) ) {
                callback.onError(nonce);
                return;
            }

            String signatureStr = lookupSignature(phoneNumber,strEncryAndroidId);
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
                            String str = replyEnvelope.Data.responseInfo.encryptedData;

                            if(str!=null && !str.isEmpty()){

                                byte[] envelopeData = SdkStorageUtils.base64Decode(str);

                                if(envelopeData==null || envelopeData.length==0){
                                    setObjectHandler(101,"");
                                }else{
                                    byte[] resultData = combineDecrypt(envelopeData, encryptedData);
                                    if(resultData==null || resultData.length==0){
                                        setObjectHandler(101,"");
                                    }else {
                                        byte[] er = null;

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
                                                setObjectHandler(101,"");
                                            }else{
                                                String newStr = "";
                                                if(er.length == 32){
                                                    newStr = SdkStorageUtils.base64Encode(er);
                                                }else if (er.length == 33 && er[0] == 0) {
                                                    byte[] temp32 = new byte[32];
                                                    System.arraycopy(er, 1, temp32, 0, 32);
                                                    newStr = SdkStorageUtils.base64Encode(temp32);
                                                }else{
                                                    setObjectHandler(101,"");
                                                    return;
                                                }
                                                setObjectHandler(100, newStr);
                                            }
                                        }else{
                                            setObjectHandler(101,"");
                                        }
                                    }
                                }
                            }else{
                                setObjectHandler(101,"");
                            }
                        }

                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody object) {
                            setObjectHandler(101,object.message);
                        }
                    });

            setStringCallback(callback);

        } catch (Throwable t) {
            rethrowUnchecked(t);
        }
    }
}
