/*
 * Builds requests for a certificate service and sends them as JSON through a background
 * ServerQueryThread; each reply reaches the caller's ObjectCallback through ResultHandler. The
 * constructor reads the device id, package name and device model once, and every CertOperate
 * payload reuses them. Most public methods fill a CertRequestData from a ChannelConfig, wrap it in
 * a SignedResponse and differ only in action and params. revokeCertHg sends a RevokeData instead,
 * while sendBusinessCode and requestRandom send smaller payloads with no channel settings. Each
 * call returns at once, and its result arrives later on the thread that made the call.
 */
package quatetix.saas.mobileshield.sdk.cert.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.bouncycastle.crypto.digests.SM3Digest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;
import quatetix.saas.mobileshield.sdk.business.utils.ServerQueryThread;
import quatetix.saas.mobileshield.sdk.cert.apply.CertImportRequest;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.CertRequestData;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.SignedResponse;
import quatetix.saas.mobileshield.sdk.cert.query.CertQueryRequest;
import quatetix.saas.mobileshield.sdk.cert.query.RevokeData;
import quatetix.saas.mobileshield.sdk.system.business.BusinessData;
import quatetix.saas.mobileshield.sdk.system.business.BusinessRequest;
import quatetix.saas.mobileshield.sdk.system.business.BusinessWrapper;

/**
 * Only the constructor writes the fields and the request methods only read them, so one instance
 * can issue many requests.
 */
public class CertRequester {

    /**
     * The requester holds this strongly for its whole life and passes it to every
     * ServerQueryThread and ResultHandler; only the handler keeps it weakly.
     */
    private Context context;

    private String deviceId;
    private String appId;
    private String clientInfo;

    /**
     * The three device values are read only here, so a later change to them is not seen until a
     * new CertRequester is created.
     */
    public CertRequester(Context paramContext) {
        this.context = paramContext;
        this.deviceId = SdkStorageUtils.getAndroidId(this.context, null);
        this.appId = SdkStorageUtils.getPackageNameOrDefault(this.context);
        this.clientInfo = SdkStorageUtils.getDeviceModelInfo();
    }

    /**
     * Returns the 32-byte SM3 digest, encoded with Base64. getBytes() uses the platform
     * default charset, so how non-ASCII input is hashed depends on that charset.
     */
    private String digest(String paramString) {
        byte[] message = paramString.getBytes();
        // SM3 always yields a 256-bit result, so doFinal fills this buffer exactly.
        byte[] digest = new byte[32];
        SM3Digest sm3Digest = new SM3Digest();
        sm3Digest.update(message, 0, message.length);
        sm3Digest.doFinal(digest, 0);
        return SdkStorageUtils.base64Encode(digest);
    }

    /**
     * The strings are joined with no separator before hashing, so only the joined text counts:
     * ("ab", "c") and ("a", "bc") give the same digest. A null argument becomes the text "null" in
     * the join.
     */
    private String digestPair(String paramString1, String paramString2) {
        return digest(paramString1 + paramString2);
    }

    /**
     * Serializes paramObject, starts a new ServerQueryThread with it and returns at once.
     * paramClass is handed to the thread as its result class, and the ResultHandler built here
     * passes the reply on to objectCallback.
     */
    private void send(Object paramObject, ObjectCallback objectCallback, Class paramClass) {
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping().create();
        ServerQueryThread serverQueryThread = new ServerQueryThread(this.context);
        // The no-argument Handler constructor binds to the calling thread's Looper. So send, and
        // every public method that reaches it, must run on a Looper thread such as the main
        // thread, and the callback runs on that same thread.
        serverQueryThread.setRequest(gson.toJson(paramObject)).setResultClass(paramClass).setHandler(new ResultHandler(context, objectCallback)).start();
    }

    /**
     * Sets only the service type; unlike the certificate calls, it sends no app id, secret,
     * credential or device details.
     */
    public void requestRandom(ObjectCallback callback, Class cls) {
        SignedResponse signedResponse = new SignedResponse();
        CertRequestData certRequestData = new CertRequestData();
        certRequestData.serviceType = "RandomSXCA";
        signedResponse.Data = certRequestData;
        send(signedResponse, callback, cls);
    }

    /**
     * General form of the CertOperate requests, where the caller picks the action. generateCert,
     * updateCert, revokeCert, delayCert and updateCertUserInfo build the same payload with a fixed
     * action. channelConfig and its userId must be non-null, because userId.equals is called on
     * them directly.
     */
    public void certOperate(ChannelConfig channelConfig,
                            String action,
                            BaseRequest baseRequest,
                            ObjectCallback objectCallback,
                            Class paramClass) {
        SignedResponse signedResponse = new SignedResponse();
        CertRequestData certRequestData = new CertRequestData();
        certRequestData.appId = channelConfig.appId;
        certRequestData.secret = channelConfig.secret;
        certRequestData.keySize = channelConfig.keySize;
        // The match on "SM2" is exact and case-sensitive, and a matching userId is sent as the
        // algorithm. Any other value gives RSA followed by keySize, so a keySize of 2048 yields
        // "RSA2048". A null userId throws NullPointerException.
        certRequestData.algorithm = channelConfig.userId.equals("SM2") ? channelConfig.userId : "RSA" + channelConfig.keySize;
        certRequestData.host = channelConfig.host;
        certRequestData.targetHost = channelConfig.host;
        // The credential hashes channelConfig.deviceId and host (the PIN and the CA user, as the
        // callers fill them). The deviceId field below carries the id read in the constructor.
        certRequestData.credential = digestPair(channelConfig.deviceId, channelConfig.host);
        certRequestData.serviceType = "CertOperate";
        certRequestData.action = action;
        certRequestData.packageName = this.appId;
        certRequestData.params = baseRequest;
        certRequestData.deviceId = this.deviceId;
        certRequestData.clientInfo = this.clientInfo;
        signedResponse.Data = certRequestData;
        send(signedResponse, objectCallback, paramClass);
    }

    /**
     * Same payload as certOperate with the action fixed to GenerateCertThird; baseRequest goes
     * into params unchanged.
     */
    public void generateCert(ChannelConfig channelConfig,
                             BaseRequest baseRequest,
                             ObjectCallback objectCallback,
                             Class paramClass) {
        SignedResponse signedResponse = new SignedResponse();
        CertRequestData certRequestData = new CertRequestData();
        certRequestData.appId = channelConfig.appId;
        certRequestData.secret = channelConfig.secret;
        certRequestData.keySize = channelConfig.keySize;
        certRequestData.algorithm = channelConfig.userId.equals("SM2") ? channelConfig.userId : "RSA" + channelConfig.keySize;
        certRequestData.host = channelConfig.host;
        certRequestData.targetHost = channelConfig.host;
        certRequestData.credential = digestPair(channelConfig.deviceId, channelConfig.host);
        certRequestData.serviceType = "CertOperate";
        certRequestData.action = "GenerateCertThird";
        certRequestData.packageName = this.appId;
        certRequestData.params = baseRequest;
        certRequestData.deviceId = this.deviceId;
        certRequestData.clientInfo = this.clientInfo;
        signedResponse.Data = certRequestData;
        send(signedResponse, objectCallback, paramClass);
    }

    /**
     * Same CertOperate payload with the action CertLegal, but params holds the CertImportRequest
     * instead of a BaseRequest.
     */
    public void checkCertLegal(ChannelConfig channelConfig,
                               CertImportRequest certImportRequest,
                               ObjectCallback objectCallback,
                               Class paramClass) {
        SignedResponse signedResponse = new SignedResponse();
        CertRequestData certRequestData = new CertRequestData();
        certRequestData.appId = channelConfig.appId;
        certRequestData.secret = channelConfig.secret;
        certRequestData.keySize = channelConfig.keySize;
        certRequestData.algorithm = channelConfig.userId.equals("SM2") ? channelConfig.userId : "RSA" + channelConfig.keySize;
        certRequestData.host = channelConfig.host;
        certRequestData.targetHost = channelConfig.host;
        certRequestData.credential = digestPair(channelConfig.deviceId, channelConfig.host);
        certRequestData.serviceType = "CertOperate";
        certRequestData.action = "CertLegal";
        certRequestData.packageName = this.appId;
        certRequestData.params = certImportRequest;
        certRequestData.deviceId = this.deviceId;
        certRequestData.clientInfo = this.clientInfo;
        signedResponse.Data = certRequestData;
        send(signedResponse, objectCallback, paramClass);
    }

    /**
     * Puts the business request inside a BusinessWrapper with its own service type; this method
     * adds no channel settings, credential or device id.
     */
    public void sendBusinessCode(BusinessRequest systemBusinessRequest,
                                 ObjectCallback objectCallback,
                                 Class paramClass) {
        BusinessWrapper businessWrapper = new BusinessWrapper();

        BusinessData businessData = new BusinessData();
        businessData.request = systemBusinessRequest;
        businessData.setServiceType("BusinesscodeSXCA");

        businessWrapper.Data = businessData;

        send(businessWrapper, objectCallback, paramClass);
    }

    /**
     * certOperate with the action fixed to UpdateCertThird; the rest of the payload is the same.
     */
    public void updateCert(ChannelConfig channelConfig,
                           BaseRequest baseRequest,
                           ObjectCallback objectCallback,
                           Class paramClass) {
        SignedResponse signedResponse = new SignedResponse();
        CertRequestData certRequestData = new CertRequestData();
        certRequestData.appId = channelConfig.appId;
        certRequestData.secret = channelConfig.secret;
        certRequestData.keySize = channelConfig.keySize;
        certRequestData.algorithm = channelConfig.userId.equals("SM2") ? channelConfig.userId : "RSA" + channelConfig.keySize;
        certRequestData.host = channelConfig.host;
        certRequestData.targetHost = channelConfig.host;
        certRequestData.credential = digestPair(channelConfig.deviceId, channelConfig.host);
        certRequestData.serviceType = "CertOperate";
        certRequestData.action = "UpdateCertThird";
        certRequestData.packageName = this.appId;
        certRequestData.params = baseRequest;
        certRequestData.deviceId = this.deviceId;
        certRequestData.clientInfo = this.clientInfo;
        signedResponse.Data = certRequestData;
        send(signedResponse, objectCallback, paramClass);
    }


    /**
     * certOperate with the action fixed to RevokeCertThird; revokeCertHg below builds a payload of
     * a different shape.
     */
    public void revokeCert(ChannelConfig channelConfig,
                           BaseRequest baseRequest,
                           ObjectCallback objectCallback,
                           Class paramClass) {
        SignedResponse signedResponse = new SignedResponse();
        CertRequestData certRequestData = new CertRequestData();
        certRequestData.appId = channelConfig.appId;
        certRequestData.secret = channelConfig.secret;
        certRequestData.keySize = channelConfig.keySize;
        certRequestData.algorithm = channelConfig.userId.equals("SM2") ? channelConfig.userId : "RSA" + channelConfig.keySize;
        certRequestData.host = channelConfig.host;
        certRequestData.targetHost = channelConfig.host;
        certRequestData.credential = digestPair(channelConfig.deviceId, channelConfig.host);
        certRequestData.serviceType = "CertOperate";
        certRequestData.action = "RevokeCertThird";
        certRequestData.packageName = this.appId;
        certRequestData.params = baseRequest;
        certRequestData.deviceId = this.deviceId;
        certRequestData.clientInfo = this.clientInfo;
        signedResponse.Data = certRequestData;
        send(signedResponse, objectCallback, paramClass);
    }

    /**
     * Builds a flat RevokeData in place of a CertRequestData. User fields come from the request
     * and channel fields from channelConfig; packageName, clientInfo and targetHost are not set.
     */
    public void revokeCertHg(ChannelConfig channelConfig,
                             BaseRequest baseRequest,
                             ObjectCallback objectCallback,
                             Class paramClass) {
        // baseRequest must be a CertQueryRequest. Any other subtype throws ClassCastException
        // here, before anything is sent.
        CertQueryRequest certQueryRequest = (CertQueryRequest) baseRequest;
        SignedResponse signedResponseData = new SignedResponse();
        RevokeData revokeData = new RevokeData();
        revokeData.deviceId = this.deviceId;
        revokeData.seqNumber = certQueryRequest.seqNumber;
        revokeData.idNumber = certQueryRequest.idNumber;
        revokeData.unitedNo = certQueryRequest.unitedNo;
        revokeData.osType = "android";
        revokeData.appType = certQueryRequest.appType;
        revokeData.host = channelConfig.host;
        revokeData.keySize = channelConfig.keySize;
        revokeData.cardType = certQueryRequest.cardType;
        revokeData.algorithm = channelConfig.userId.equals("SM2") ? channelConfig.userId : "RSA" + channelConfig.keySize;
        revokeData.opName = certQueryRequest.opName;
        revokeData.secret = channelConfig.secret;
        revokeData.serviceType = "RevokeCertHg";
        // Unlike the CertOperate methods, the credential here is channelConfig.deviceId itself,
        // not the SM3 digest of it joined with host.
        revokeData.credential = channelConfig.deviceId;
        revokeData.appId = channelConfig.appId;
        revokeData.idType = certQueryRequest.idType;
        signedResponseData.Data = revokeData;
        send(signedResponseData, objectCallback, paramClass);
    }


    /**
     * certOperate with the action fixed to DelayCertThird.
     */
    public void delayCert(ChannelConfig channelConfig,
                          BaseRequest baseRequest,
                          ObjectCallback objectCallback,
                          Class paramClass) {
        SignedResponse signedResponse = new SignedResponse();
        CertRequestData certRequestData = new CertRequestData();
        certRequestData.appId = channelConfig.appId;
        certRequestData.secret = channelConfig.secret;
        certRequestData.keySize = channelConfig.keySize;
        certRequestData.algorithm = channelConfig.userId.equals("SM2") ? channelConfig.userId : "RSA" + channelConfig.keySize;
        certRequestData.host = channelConfig.host;
        certRequestData.targetHost = channelConfig.host;
        certRequestData.credential = digestPair(channelConfig.deviceId, channelConfig.host);
        certRequestData.serviceType = "CertOperate";
        certRequestData.action = "DelayCertThird";
        certRequestData.packageName = this.appId;
        certRequestData.params = baseRequest;
        certRequestData.deviceId = this.deviceId;
        certRequestData.clientInfo = this.clientInfo;
        signedResponse.Data = certRequestData;
        send(signedResponse, objectCallback, paramClass);
    }

    /**
     * certOperate with the action fixed to UpdateCertUserInfoThird.
     */
    public void updateCertUserInfo(ChannelConfig channelConfig,
                                   BaseRequest baseRequest,
                                   ObjectCallback objectCallback,
                                   Class paramClass) {
        SignedResponse signedResponse = new SignedResponse();
        CertRequestData certRequestData = new CertRequestData();
        certRequestData.appId = channelConfig.appId;
        certRequestData.secret = channelConfig.secret;
        certRequestData.keySize = channelConfig.keySize;
        certRequestData.algorithm = channelConfig.userId.equals("SM2") ? channelConfig.userId : "RSA" + channelConfig.keySize;
        certRequestData.host = channelConfig.host;
        certRequestData.targetHost = channelConfig.host;
        certRequestData.credential = digestPair(channelConfig.deviceId, channelConfig.host);
        certRequestData.serviceType = "CertOperate";
        certRequestData.action = "UpdateCertUserInfoThird";
        certRequestData.packageName = this.appId;
        certRequestData.params = baseRequest;
        certRequestData.deviceId = this.deviceId;
        certRequestData.clientInfo = this.clientInfo;
        signedResponse.Data = certRequestData;
        send(signedResponse, objectCallback, paramClass);
    }


    /**
     * Being static, it holds no hidden reference to the enclosing CertRequester; send creates a
     * new one for each request.
     */
    private static class ResultHandler extends Handler {

        /**
         * Held weakly so that a reply still pending does not keep the Context from being
         * collected; the callback is held strongly.
         */
        private final WeakReference<Context> contextRef;
        private final ObjectCallback callback;

        ResultHandler(Context context, ObjectCallback callback) {
            contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {

            // If the Context was collected before the reply arrives, the message is dropped and
            // the callback is never called.
            if (contextRef.get() == null) {
                return;
            }
            // 100000: result body, 100001: plain result object
            switch (msg.what) {
                // msg.obj must be a SignedEnvelope.EnvelopeBody here or the cast throws
                // ClassCastException; any what value other than these two cases is ignored.
                case 100000:
                    callback.onRecord((SignedEnvelope.EnvelopeBody) msg.obj);
                    break;
                case 100001:
                    callback.onObject(msg.obj);
                    break;
            }
        }
    }

}
