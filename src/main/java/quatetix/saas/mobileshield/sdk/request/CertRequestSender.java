/*
 * Builds JSON command requests for a certificate and key service and sends each one off the
 * calling thread, with one public method per command and key family. Every public method fills a
 * fresh request object's Data part with a command name, key type and length, app, company and user
 * identity, and a sequence number derived from user id and udid. Most methods also attach an empty
 * SignV part, then hand the object to dispatchRequest along with the envelope class the reply
 * should be parsed into. dispatchRequest reads a boolean resource on each call to choose between
 * postDirect, which posts to a host and port taken from resources, and a ServerQueryThread whose
 * result returns through ResultHandler. RSA commands ask for ResponseEnvelope and SM2 commands for
 * ReplyEnvelope.
 */
package quatetix.saas.mobileshield.sdk.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;
import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.CertSignedRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.ChainRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.ErrorRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.NoticeRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.PayloadRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.PlainRecordRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.ReceiptRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.StatusRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.VerifyResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.VerifyRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.CertSignedResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.ChainResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.ErrorResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.NoticeResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.PayloadResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.PlainRecord;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.ReceiptResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.ResultResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.StatusResponse;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.response.ResponseEnvelope;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;
import quatetix.saas.mobileshield.sdk.business.utils.ServerQueryThread;
import quatetix.saas.mobileshield.sdk.network2.HttpStatusThread;
import quatetix.saas.mobileshield.sdk.postinfo.model.SecretKeyResponse;

/**
 * Keeps no per-request state: each public call builds its own request object, serializer and
 * worker thread, so one instance can send any number of commands in any order, and nothing from
 * one call carries into the next.
 */
public class CertRequestSender {
    /**
     * Used to read the connection mode, server host and port resources, and passed on to the
     * worker threads and handlers; ResultHandler keeps it only through a weak reference.
     */
    private final Context context;

    /**
     * The Context is stored as given; a null Context makes every send fail with a
     * NullPointerException at the first resource read in dispatchRequest, before any request
     * leaves the device.
     */
    public CertRequestSender(Context c) {
        this.context = c;
    }

    // Either posts straight to the configured business server or hands the request to a query thread.
    private void dispatchRequest(Object requestObj, ObjectCallback callback, Class<?> resultClass) {
        // The resource is read on every call rather than cached, so the choice between the two
        // transports is made per request; true takes postDirect, false takes the query thread
        // below.
        boolean directPost = this.context.getResources().getBoolean(R.bool.connectionType);

        if (directPost) {
            postDirect(requestObj, callback, resultClass);
        } else {
            Gson serializer = new GsonBuilder().disableHtmlEscaping().create();
            // ResultHandler is constructed here, on the calling thread; Android's no-argument
            // Handler constructor binds to that thread's Looper and throws a RuntimeException if
            // it has none, so in this mode every public send must be called from a Looper thread
            // such as the main thread, and the callback later runs on that same thread. The
            // setters run before start so the thread has its body, result class and handler when
            // it begins.
            new ServerQueryThread(context)
                    .setRequest(serializer.toJson(requestObj))
                    .setResultClass(resultClass)
                    .setHandler(new ResultHandler(context, callback))
                    .start();
        }
    }

    /**
     * Sends the same JSON body as an HTTP POST on an HttpStatusThread. The reply is routed through
     * BusinessModelSM2impl.ResponseHandler instead of ResultHandler, so the way results reach the
     * callback differs between the two connection modes, and a change to one handler does not
     * affect the other.
     */
    private void postDirect(Object requestObj, ObjectCallback callback, Class<?> resultClass) {
        // A new header map per request, so headers of concurrent requests never share a map.
        Map<String, String> headers = new HashMap<>();
        // Marks the body as JSON; this is the only header this method sets.
        headers.put("Content-Type", "application/json");
        // Built with the same settings as the serializer in dispatchRequest, so a given request
        // object produces the same body in both modes, again serialized on the caller's thread
        // before the thread starts.
        String requestData = new GsonBuilder().disableHtmlEscaping().create().toJson(requestObj);

        String business_ip = context.getResources().getString(R.string.business_ip);
        // The integer resource becomes text by string concatenation, so 8443 becomes "8443" with
        // no padding or separators.
        String business_port = context.getResources().getInteger(R.integer.business_port) + "";
        String url = business_ip + ":" + business_port;

        // The "post" string selects the HTTP method; the builder calls only configure the thread,
        // and the request goes out once start runs.
        new HttpStatusThread(context, "post", SecretKeyResponse.class)
                .setUrl(url)
                .setHeaders(headers)
                .setBody(requestData)
                .setHandler(new BusinessModelSM2impl.ResponseHandler(context, callback))
                .setHeaders(headers)
                .start();
    }

    /**
     * Sends a DataDec command for an RSA key, passing inputA and inputB through unchanged; the
     * reply is parsed as ResponseEnvelope, as for every RSA command in this class.
     */
    public void sendRsaDataDec(int keyLen, String companyId, String appId, String secretKey, String userId,
                               String inputB, String inputA, String udid, ObjectCallback callback) {

        PayloadResponse payloadResponse = new PayloadResponse();
        // PayloadData is an inner class of PayloadResponse, so it has to be created through the
        // outer instance it will be attached to.
        PayloadResponse.PayloadData payloadData = payloadResponse.new PayloadData();
        payloadData.appId = appId;
        payloadData.clientType = "Android";
        payloadData.command = "DataDec";
        payloadData.companyId = companyId;
        payloadData.inputA = inputA;
        payloadData.keyLen = keyLen;
        // The RSA key type name is the prefix plus the length as given, so keyLen 2048 yields
        // "RSA2048" and keyLen 1024 yields "RSA1024"; the length is not checked here, so any int,
        // even zero or negative, is sent as-is.
        payloadData.keyType = "RSA" + keyLen;
        payloadData.inputB = inputB;
        payloadData.udid = udid;
        payloadData.secretKey = secretKey;
        payloadData.userId = userId;
        // The sequence number is computed fresh on every call from the user id and udid by
        // SdkStorageUtils.buildUniqueId; every builder in this class sets it the same way.
        payloadData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        payloadResponse.Data = payloadData;
        PayloadResponse.PayloadSign payloadSign = payloadResponse.new PayloadSign();
        // The signature block is sent with empty algorithm, value and digest strings. Attaching
        // the object matters for the JSON shape: Gson skips null fields by default, so without it
        // the SignV key would be left out of the body altogether.
        payloadSign.algorithm = "";
        payloadSign.value = "";
        payloadSign.digest = "";
        payloadResponse.SignV = payloadSign;
        this.dispatchRequest(payloadResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a checkPin command for an RSA key; only inputB carries caller data, and no inputA is
     * set for this command.
     */
    public void sendRsaCheckPin(int keyLen, String companyId, String appId, String secretKey, String userId,
                                String inputB, String udid, ObjectCallback callback) {
        StatusResponse statusResponse = new StatusResponse();
        StatusResponse.RequestData requestData = statusResponse.new RequestData();
        requestData.appId = appId;
        requestData.clientType = "Android";
        requestData.command = "checkPin";
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.inputB = inputB;
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        statusResponse.Data = requestData;
        StatusResponse.SignInfo SignV = statusResponse.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        statusResponse.SignV = SignV;
        this.dispatchRequest(statusResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a GenCert_fjjh command for an RSA key; unlike the string inputs of other commands,
     * inputA here is a CertInfo object and is serialized by Gson as a nested JSON object.
     */
    public void sendRsaGenCertFjjh(int keyLen, String companyId, String appId, String secretKey, String userId,
                                   String inputB, CertInfo certInfo, String udid, ObjectCallback callback) {
        ChainResponse chainResponse = new ChainResponse();
        ChainResponse.RequestData requestData = chainResponse.new RequestData();
        requestData.appId = appId;
        requestData.command = "GenCert_fjjh";
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        // username is filled from userId, so both JSON fields carry the same value for this
        // command.
        requestData.username = userId;
        requestData.inputB = inputB;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        requestData.clientType = "Android";
        // A null certInfo leaves inputA null, and the default Gson settings then omit the field
        // from the body.
        requestData.inputA = certInfo;
        chainResponse.Data = requestData;
        ChainResponse.SignInfo SignV = chainResponse.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        chainResponse.SignV = SignV;
        this.dispatchRequest(chainResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a Register command for an RSA key. No SignV block is assigned here, unlike most
     * commands, and inputB is the fixed DN rather than a caller value.
     */
    public void sendRsaRegister(String companyId, String appId, String secretKey, int keyLen, String pubKeyIPB,
                                String username, String inputA, String udid, ObjectCallback callback) {
        ErrorResponse errorResponse = new ErrorResponse();
        ErrorResponse.RequestData requestData = errorResponse.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.companyId = companyId;
        requestData.command = "Register";
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.username = username;
        requestData.udid = udid;
        requestData.inputA = inputA;
        // userId takes the username, so both fields match in the request.
        requestData.userId = username;
        // The DN literal is fixed, the same one used by the RegistCert and GenCert builders, so
        // callers cannot choose the subject for this command.
        requestData.inputB = "C=CN,L=test,OU=test,CN=test";
        // The device model string is read at call time and sent as phoneBrand; the Register,
        // RegistCert and GenCert builders, including the UserInfo variants, set it.
        requestData.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        errorResponse.Data = requestData;
        this.dispatchRequest(errorResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a RegistCert command for an RSA key with the PIN and the six operation fields from
     * subscribers; no SignV block is assigned here, and the DN is the fixed literal.
     */
    public void sendRsaRegistCert(String companyId, String appId, String secretKey, int keyLen, String username,
                                  String pin, String udid, OperationRequest subscribers, ObjectCallback callback) {
        CertSignedResponse certSignedResponse = new CertSignedResponse();
        CertSignedResponse.CertData certData = certSignedResponse.new CertData();
        certData.appId = appId;
        certData.secretKey = secretKey;
        certData.companyId = companyId;
        certData.command = "RegistCert";
        certData.keyLen = keyLen;
        certData.keyType = "RSA" + keyLen;
        certData.username = username;
        certData.udid = udid;
        certData.pin = pin;
        certData.userId = username;
        certData.dn = "C=CN,L=test,OU=test,CN=test";
        certData.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        certData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);

        // The six subscriber values are read once, at call time; a null subscribers argument
        // throws NullPointerException here, after part of the object is built but before anything
        // is sent.
        certData.idNumber = subscribers.getIdNumber();
        certData.opName = subscribers.getOpName();
        certData.cardType = subscribers.getCardType();
        certData.unitedNo = subscribers.getUnitedNo();
        certData.operType = subscribers.getOperType();
        certData.appType = subscribers.getAppType();

        certSignedResponse.Data = certData;

        this.dispatchRequest(certSignedResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a CertUpdate command for an RSA key, with inputA as the only caller payload.
     */
    public void sendRsaCertUpdate(String companyId, String appId, String secretKey, int keyLen, String username,
                                  String udid, String inputA, ObjectCallback callback) {
        PlainRecord plainRecord = new PlainRecord();
        PlainRecord.RequestData requestData = plainRecord.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.command = "CertUpdate";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.inputA = inputA;
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        plainRecord.Data = requestData;
        PlainRecord.SignInfo plainSignV = plainRecord.new SignInfo();
        plainSignV.algorithm = "";
        plainSignV.value = "";
        plainSignV.digest = "";
        plainRecord.SignV = plainSignV;
        this.dispatchRequest(plainRecord, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a GenCert command for an RSA key in the same shape as sendRsaRegistCert but without a
     * PIN; no SignV block is assigned here, and a null subscribers argument fails before dispatch.
     */
    public void sendRsaGenCert(String companyId, String appId, String secretKey, int keyLen, String username,
                               String udid, OperationRequest subscribers, ObjectCallback callback) {
        CertSignedResponse certSignedResponse = new CertSignedResponse();
        CertSignedResponse.CertData certData = certSignedResponse.new CertData();
        certData.appId = appId;
        certData.secretKey = secretKey;
        certData.companyId = companyId;
        certData.command = "GenCert";
        certData.keyLen = keyLen;
        certData.keyType = "RSA" + keyLen;
        certData.username = username;
        certData.udid = udid;
        certData.userId = username;
        certData.dn = "C=CN,L=test,OU=test,CN=test";
        certData.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        certData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);

        certData.idNumber = subscribers.getIdNumber();
        certData.opName = subscribers.getOpName();
        certData.cardType = subscribers.getCardType();
        certData.unitedNo = subscribers.getUnitedNo();
        certData.operType = subscribers.getOperType();
        certData.appType = subscribers.getAppType();

        certSignedResponse.Data = certData;
        this.dispatchRequest(certSignedResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a CertRevoke command for an RSA key; it carries only identity, key type and sequence
     * number, with neither inputA nor inputB.
     */
    public void sendRsaCertRevoke(String companyId, String appId, String secretKey, int keyLen, String username,
                                  String udid, ObjectCallback callback) {
        PlainRecord plainRecord = new PlainRecord();
        PlainRecord.RequestData requestData = plainRecord.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.command = "CertRevoke";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        plainRecord.Data = requestData;
        PlainRecord.SignInfo plainSignV = plainRecord.new SignInfo();
        plainSignV.algorithm = "";
        plainSignV.value = "";
        plainSignV.digest = "";
        plainRecord.SignV = plainSignV;
        this.dispatchRequest(plainRecord, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a Register command for an SM2 key, adding inputC alongside inputA and the fixed DN in
     * inputB. The callback parameter is typed Object: a null passes the cast, but any other
     * non-ObjectCallback value throws ClassCastException at the dispatch line, after the request
     * is built, so nothing is sent.
     */
    public void sendSm2Register(String companyId, String appId, String secretKey, String pubKeyIPB,
                                String username, String inputA, String inputC, String udid, Object obj) {
        ErrorRequest errorRequest = new ErrorRequest();
        ErrorRequest.RequestData requestData = errorRequest.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.companyId = companyId;
        requestData.command = "Register";
        // SM2 builders always send length 256 with the plain type name "SM2", with no length
        // suffix, unlike the RSA builders' "RSA" plus length.
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.username = username;
        requestData.udid = udid;
        requestData.inputA = inputA;
        requestData.inputB="C=CN,L=test,OU=test,CN=test";

        requestData.inputC = inputC;
        requestData.userId = username;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        requestData.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        errorRequest.Data = requestData;
        // The replies to every SM2 command are parsed as ReplyEnvelope, not ResponseEnvelope.
        this.dispatchRequest(errorRequest, (ObjectCallback) obj, ReplyEnvelope.class);
    }

    /**
     * Sends a DEC_ENV_BX command for an SM2 key with inputA, inputB and inputC. The positional
     * order is inputB, inputA, inputC, which differs from sendSm2DecEnvGld, so callers must match
     * arguments by position.
     */
    public void sendSm2DecEnvBx(String companyId, String appId, String secretKey, String userId,
                                String inputB, String inputA, String inputC, String udid, ObjectCallback callback) {
        PayloadRequest payloadRequest = new PayloadRequest();
        PayloadRequest.PayloadData PayloadData = payloadRequest.new PayloadData();
        PayloadData.appId = appId;
        PayloadData.clientType = "Android";
        PayloadData.command = "DEC_ENV_BX";
        PayloadData.companyId = companyId;
        PayloadData.inputA = inputA;
        PayloadData.inputC = inputC;
        PayloadData.keyLen = 256;
        PayloadData.keyType = "SM2";
        PayloadData.inputB = inputB;
        PayloadData.udid = udid;
        PayloadData.secretKey = secretKey;
        PayloadData.userId = userId;
        PayloadData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        payloadRequest.Data = PayloadData;
        PayloadRequest.PayloadSign payloadSign = payloadRequest.new PayloadSign();
        payloadSign.algorithm = "";
        payloadSign.value = "";
        payloadSign.digest = "";
        payloadRequest.SignV = payloadSign;
        this.dispatchRequest(payloadRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a RegistCert command for an SM2 key; compared with the RSA variant it adds p1, and it
     * likewise takes the fixed DN and six subscriber fields and assigns no SignV block.
     */
    public void sendSm2RegistCert(String companyId, String appId, String secretKey, String username, String pin,
                                  String p1, String udid, OperationRequest subscribers, ObjectCallback callback) {
        CertSignedRequest certSignedRequest = new CertSignedRequest();
        CertSignedRequest.CertData certData = certSignedRequest.new CertData();
        certData.appId = appId;
        certData.secretKey = secretKey;
        certData.companyId = companyId;
        certData.command = "RegistCert";
        certData.keyLen = 256;
        certData.keyType = "SM2";
        certData.username = username;
        certData.udid = udid;
        certData.pin = pin;
        certData.dn = "C=CN,L=test,OU=test,CN=test";
        certData.p1 = p1;
        certData.userId = username;
        certData.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        // The sequence number follows the device model read, so both values reflect the moment of
        // the call.
        certData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);

        // A null subscribers argument throws NullPointerException here, before dispatch.
        certData.idNumber = subscribers.getIdNumber();
        certData.opName = subscribers.getOpName();
        certData.cardType = subscribers.getCardType();
        certData.unitedNo = subscribers.getUnitedNo();
        certData.operType = subscribers.getOperType();
        certData.appType = subscribers.getAppType();

        certSignedRequest.Data = certData;
        this.dispatchRequest(certSignedRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a Verify command for an SM2 key with inputA and inputB; unlike the sign and decrypt
     * commands, it does not set clientType.
     */
    public void sendSm2Verify(String companyId, String appId, String secretKey, String username,
                              String inputA, String inputB, String udid, ObjectCallback callback) {
        VerifyRequest verifyRequest = new VerifyRequest();
        VerifyRequest.RequestData requestData = verifyRequest.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.companyId = companyId;
        requestData.inputA = inputA;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.inputB = inputB;
        requestData.command = "Verify";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        verifyRequest.Data = requestData;
        VerifyRequest.SignInfo SignV = verifyRequest.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        verifyRequest.SignV = SignV;
        this.dispatchRequest(verifyRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a CertUpdate command for an SM2 key with inputA as payload; apart from key type and
     * reply class it matches the RSA CertUpdate builder.
     */
    public void sendSm2CertUpdate(String companyId, String appId, String secretKey, String username, String udid,
                                  String inputA, ObjectCallback callback) {

        PlainRecordRequest plainRecordRequest = new PlainRecordRequest();
        PlainRecordRequest.RequestData requestData = plainRecordRequest.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.command = "CertUpdate";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.inputA = inputA;
        requestData.companyId = companyId;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        plainRecordRequest.Data = requestData;
        PlainRecordRequest.SignInfo signV = plainRecordRequest.new SignInfo();
        signV.algorithm = "";
        signV.value = "";
        signV.digest = "";
        plainRecordRequest.SignV = signV;
        this.dispatchRequest(plainRecordRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a BAT_DEC_Data_BX command with a list of SessionInfo items, serialized as a JSON
     * array; an empty list is sent as [], while a null list leaves the field out under Gson's
     * default null handling.
     */
    public void sendSm2BatDecData(String companyId, String appId, String secretKey, String userId,
                                  String inputB, List<SessionInfo> items, String udid, ObjectCallback callback) {

        PayloadRequest payloadRequest = new PayloadRequest();
        PayloadRequest.PayloadData payloadData = payloadRequest.new PayloadData();
        payloadData.appId = appId;
        payloadData.clientType = "Android";
        payloadData.command = "BAT_DEC_Data_BX";
        payloadData.companyId = companyId;
        // The list is stored by reference but serialized before this method returns, so changes
        // made to it afterwards do not change what is sent.
        payloadData.items = items;
        payloadData.keyLen = 256;
        payloadData.keyType = "SM2";
        payloadData.inputB = inputB;
        payloadData.udid = udid;
        payloadData.secretKey = secretKey;
        payloadData.userId = userId;
        payloadData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        payloadRequest.Data = payloadData;
        PayloadRequest.PayloadSign payloadSign = payloadRequest.new PayloadSign();
        payloadSign.algorithm = "";
        payloadSign.value = "";
        payloadSign.digest = "";
        payloadRequest.SignV = payloadSign;
        this.dispatchRequest(payloadRequest, callback,ReplyEnvelope.class);
    }

    /**
     * Sends a GenCert command for an SM2 key with the fixed DN and the six subscriber fields; a
     * null subscribers argument fails before dispatch, and no SignV block is assigned.
     */
    public void sendSm2GenCert(String companyId, String appId, String secretKey, String username, String udid,
                               OperationRequest subscribers, ObjectCallback callback) {

        CertSignedRequest certSignedRequest = new CertSignedRequest();
        CertSignedRequest.CertData certData = certSignedRequest.new CertData();
        certData.appId = appId;
        certData.secretKey = secretKey;
        certData.companyId = companyId;
        certData.command = "GenCert";
        certData.keyLen = 256;
        certData.keyType = "SM2";
        certData.username = username;
        certData.udid = udid;
        certData.dn = "C=CN,L=test,OU=test,CN=test";
        certData.userId = username;
        certData.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        certData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);

        certData.idNumber = subscribers.getIdNumber();
        certData.opName = subscribers.getOpName();
        certData.cardType = subscribers.getCardType();
        certData.unitedNo = subscribers.getUnitedNo();
        certData.operType = subscribers.getOperType();
        certData.appType = subscribers.getAppType();

        certSignedRequest.Data = certData;
        this.dispatchRequest(certSignedRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a GenCert_fjjh command for an SM2 key, with the CertInfo object serialized as nested
     * JSON in inputA and userId copied into username, mirroring the RSA variant.
     */
    public void sendSm2GenCertFjjh(String companyId, String appId, String secretKey, String userId,
                                   String inputB, CertInfo certInfo, String udid, ObjectCallback callback) {

        ChainRequest chainRequest = new ChainRequest();
        ChainRequest.RequestData requestData = chainRequest.new RequestData();
        requestData.appId = appId;
        requestData.command = "GenCert_fjjh";
        requestData.companyId = companyId;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.username = userId;
        requestData.inputB = inputB;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        requestData.clientType = "Android";
        requestData.inputA = certInfo;
        chainRequest.Data = requestData;
        ChainRequest.SignInfo SignV = chainRequest.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        chainRequest.SignV = SignV;
        this.dispatchRequest(chainRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a CertRevoke command for an SM2 key with no input fields, only identity, key data and
     * sequence number.
     */
    public void sendSm2CertRevoke(String companyId, String appId, String secretKey, String username, String udid,
                                  ObjectCallback callback) {

        PlainRecordRequest plainRecordRequest = new PlainRecordRequest();
        PlainRecordRequest.RequestData requestData = plainRecordRequest.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.command = "CertRevoke";
        requestData.username = username;
        requestData.udid = udid;
        requestData.userId = username;
        requestData.companyId = companyId;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        plainRecordRequest.Data = requestData;
        PlainRecordRequest.SignInfo signInfo = plainRecordRequest.new SignInfo();
        signInfo.algorithm = "";
        signInfo.value = "";
        signInfo.digest = "";
        plainRecordRequest.SignV = signInfo;
        this.dispatchRequest(plainRecordRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a DataDecServer command for an SM2 key carrying inputB and inputC; no inputA is set.
     */
    public void sendSm2DataDecServer(String companyId, String appId, String secretKey, String userId,
                                     String inputB, String inputC, String udid, ObjectCallback callback) {
        PayloadRequest payloadRequest = new PayloadRequest();
        PayloadRequest.PayloadData payloadData = payloadRequest.new PayloadData();
        payloadData.appId = appId;
        payloadData.clientType = "Android";
        payloadData.command = "DataDecServer";
        payloadData.companyId = companyId;
        payloadData.inputC = inputC;
        payloadData.keyLen = 256;
        payloadData.keyType = "SM2";
        payloadData.inputB = inputB;
        payloadData.udid = udid;
        payloadData.secretKey = secretKey;
        payloadData.userId = userId;
        payloadData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        payloadRequest.Data = payloadData;
        PayloadRequest.PayloadSign payloadSign = payloadRequest.new PayloadSign();
        payloadSign.algorithm = "";
        payloadSign.value = "";
        payloadSign.digest = "";
        payloadRequest.SignV = payloadSign;
        this.dispatchRequest(payloadRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a RegistCertUserInfoSWCA command for an SM2 key. Unlike RegistCert, the DN comes from
     * the caller rather than the fixed literal, and no subscriber fields are added; the positional
     * order udid, dn, p1 must be matched by callers.
     */
    public void sendSm2RegistCertUserInfo(String companyId, String appId, String secretKey, String username, String pin,
                                          String udid, String dn, String p1, ObjectCallback callback) {

        CertSignedRequest certSignedRequest = new CertSignedRequest();
        CertSignedRequest.CertData certData = certSignedRequest.new CertData();
        certData.appId = appId;
        certData.secretKey = secretKey;
        certData.companyId = companyId;
        certData.command = "RegistCertUserInfoSWCA";
        certData.keyLen = 256;
        certData.keyType = "SM2";
        certData.username = username;
        certData.udid = udid;
        certData.pin = pin;
        certData.p1 = p1;
        certData.dn = dn;
        certData.userId = username;
        certData.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        certData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        // The SignV block is created before Data is attached; this order has no effect because
        // nothing is serialized until dispatchRequest runs.
        CertSignedRequest.SignInfo signInfo = certSignedRequest.new SignInfo();
        signInfo.algorithm = "";
        signInfo.value = "";
        signInfo.digest = "";
        certSignedRequest.Data = certData;
        certSignedRequest.SignV = signInfo;
        this.dispatchRequest(certSignedRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a DataDec command for an SM2 key with inputA and inputB, matching the RSA DataDec
     * builder except for key type, length and reply class.
     */
    public void sendSm2DataDec(String companyId, String appId, String secretKey, String userId, String inputB,
                               String inputA, String udid, ObjectCallback callback) {

        PayloadRequest payloadRequest = new PayloadRequest();
        PayloadRequest.PayloadData payloadData = payloadRequest.new PayloadData();
        payloadData.appId = appId;
        payloadData.clientType = "Android";
        payloadData.command = "DataDec";
        payloadData.companyId = companyId;
        payloadData.inputA = inputA;
        payloadData.keyLen = 256;
        payloadData.keyType = "SM2";
        payloadData.inputB = inputB;
        payloadData.udid = udid;
        payloadData.secretKey = secretKey;
        payloadData.userId = userId;
        payloadData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        payloadRequest.Data = payloadData;
        PayloadRequest.PayloadSign payloadSign = payloadRequest.new PayloadSign();
        payloadSign.algorithm = "";
        payloadSign.value = "";
        payloadSign.digest = "";
        payloadRequest.SignV = payloadSign;
        this.dispatchRequest(payloadRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a checkPin command for an SM2 key with inputB as the only caller payload.
     */
    public void sendSm2CheckPin(String companyId, String appId, String secretKey, String userId, String inputB,
                                String udid, ObjectCallback callback) {

        StatusRequest statusRequest = new StatusRequest();
        StatusRequest.RequestData requestData = statusRequest.new RequestData();
        requestData.appId = appId;
        requestData.clientType = "Android";
        requestData.command = "checkPin";
        requestData.companyId = companyId;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.inputB = inputB;
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        statusRequest.Data = requestData;
        StatusRequest.SignInfo signInfo = statusRequest.new SignInfo();
        signInfo.algorithm = "";
        signInfo.value = "";
        signInfo.digest = "";
        statusRequest.SignV = signInfo;
        this.dispatchRequest(statusRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a Sign command for an RSA key; the request object type is shared with other commands,
     * and the command field is what distinguishes it, here "Sign".
     */
    public void sendRsaSign(String companyId, String appId, String secretKey, int keyLen, String username,
                            String inputB, String inputA, String udid, ObjectCallback callback) {

        VerifyResponse signResponse = new VerifyResponse();
        VerifyResponse.RequestData requestData = signResponse.new RequestData();

        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.companyId = companyId;
        requestData.command = "Sign";
        requestData.username = username;
        requestData.inputA = inputA;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.inputB = inputB;
        requestData.clientType = "Android";
        requestData.userId = username;
        requestData.udid = udid;
        // Sequence number from username and udid, the same pair the RSA Verify builder uses.
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        signResponse.Data = requestData;
        VerifyResponse.SignInfo SignV = signResponse.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        signResponse.SignV = SignV;
        this.dispatchRequest(signResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a changePin command for an RSA key carrying both inputA and inputB, unlike checkPin,
     * which sends only inputB.
     */
    public void sendRsaChangePin(int keyLen, String companyId, String appId, String secretKey, String userId,
                                 String inputB, String inputA, String udid, ObjectCallback callback) {

        StatusResponse statusResponse = new StatusResponse();
        StatusResponse.RequestData requestData = statusResponse.new RequestData();
        requestData.appId = appId;
        requestData.clientType = "Android";
        requestData.command = "changePin";
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.inputA = inputA;
        requestData.inputB = inputB;
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        statusResponse.Data = requestData;
        StatusResponse.SignInfo SignV = statusResponse.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        statusResponse.SignV = SignV;
        this.dispatchRequest(statusResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a GenCert command for an RSA key through the ReceiptResponse shape, with inputA as the
     * only payload and userId doubling as username; no DN or subscriber fields are sent.
     */
    public void sendRsaGenCertWithUser(int keyLen, String companyId, String appId, String secretKey, String userId,
                                       String inputA, String udid, ObjectCallback callback) {

        ReceiptResponse receiptResponse = new ReceiptResponse();
        ReceiptResponse.RequestData requestData = receiptResponse.new RequestData();
        requestData.appId = appId;
        requestData.command = "GenCert";
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.username = userId;
        requestData.inputA = inputA;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        receiptResponse.Data = requestData;
        ReceiptResponse.SignInfo SignV = receiptResponse.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        receiptResponse.SignV = SignV;
        this.dispatchRequest(receiptResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a Sign command for an SM2 key with inputA, inputB and inputC. As in sendSm2Register,
     * the callback arrives as Object and is cast at dispatch, so a non-null value of another type
     * throws ClassCastException and nothing is sent.
     */
    public void sendSm2Sign(String companyId, String appId, String secretKey, String username, String inputB,
                            String inputA, String inputC, String udid, Object obj) {

        VerifyRequest signRequest = new VerifyRequest();
        VerifyRequest.RequestData requestData = signRequest.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.companyId = companyId;
        requestData.command = "Sign";
        requestData.username = username;
        requestData.inputA = inputA;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.inputB = inputB;
        requestData.inputC = inputC;
        requestData.userId = username;
        requestData.clientType = "Android";
        requestData.udid = udid;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        signRequest.Data = requestData;
        VerifyRequest.SignInfo SignV = signRequest.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        signRequest.SignV = SignV;
        this.dispatchRequest(signRequest, (ObjectCallback) obj, ReplyEnvelope.class);
    }

    /**
     * Sends a Verify command for an RSA key with inputA and inputB; the positional order inputA
     * then inputB is the reverse of sendRsaSign's inputB then inputA.
     */
    public void sendRsaVerify(String companyId, String appId, String secretKey, int keyLen, String username,
                              String inputA, String inputB, String udid, ObjectCallback callback) {

        ResultResponse resultResponse = new ResultResponse();
        ResultResponse.RequestData requestData = resultResponse.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.companyId = companyId;
        requestData.inputA = inputA;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.inputB = inputB;
        requestData.command = "Verify";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        resultResponse.Data = requestData;
        ResultResponse.SignInfo SignV = resultResponse.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        resultResponse.SignV = SignV;
        this.dispatchRequest(resultResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends an ImportP10 command for an RSA key with inputA and inputB, with userId copied into
     * username.
     */
    public void sendRsaImportP10(int keyLen, String companyId, String appId, String secretKey, String userId,
                                 String inputB, String inputA, String udid, ObjectCallback callback) {

        NoticeResponse noticeResponse = new NoticeResponse();
        NoticeResponse.RequestData requestData = noticeResponse.new RequestData();
        requestData.appId = appId;
        requestData.command = "ImportP10";
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.inputA = inputA;
        requestData.inputB = inputB;
        requestData.username = userId;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        noticeResponse.Data = requestData;
        NoticeResponse.SignInfo SignV = noticeResponse.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        noticeResponse.SignV = SignV;
        this.dispatchRequest(noticeResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a DEC_ENV_GLD command for an SM2 key; it fills the same fields as DEC_ENV_BX and
     * differs only in the command string, but takes inputB, inputC, inputA in that positional
     * order.
     */
    public void sendSm2DecEnvGld(String companyId, String appId, String secretKey, String userId,
                                 String inputB, String inputC, String inputA, String udid, ObjectCallback callback) {

        PayloadRequest payloadRequest = new PayloadRequest();
        PayloadRequest.PayloadData payloadData = payloadRequest.new PayloadData();
        payloadData.appId = appId;
        payloadData.clientType = "Android";
        payloadData.command = "DEC_ENV_GLD";
        payloadData.companyId = companyId;
        payloadData.inputA = inputA;
        payloadData.inputC = inputC;
        payloadData.keyLen = 256;
        payloadData.keyType = "SM2";
        payloadData.inputB = inputB;
        payloadData.udid = udid;
        payloadData.secretKey = secretKey;
        payloadData.userId = userId;
        payloadData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        payloadRequest.Data = payloadData;
        // Same empty signature block as the other payload requests; only the local variable name
        // differs.
        PayloadRequest.PayloadSign Signature = payloadRequest.new PayloadSign();
        Signature.algorithm = "";
        Signature.value = "";
        Signature.digest = "";
        payloadRequest.SignV = Signature;
        this.dispatchRequest(payloadRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a changePin command for an SM2 key with inputA and inputB, matching the RSA changePin
     * except for key type and reply class.
     */
    public void sendSm2ChangePin(String companyId, String appId, String secretKey, String userId, String inputB,
                                 String inputA, String udid, ObjectCallback callback) {
        StatusRequest statusRequest = new StatusRequest();
        StatusRequest.RequestData requestData = statusRequest.new RequestData();
        requestData.appId = appId;
        requestData.clientType = "Android";
        requestData.command = "changePin";
        requestData.companyId = companyId;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.inputA = inputA;
        requestData.inputB = inputB;
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        statusRequest.Data = requestData;
        StatusRequest.SignInfo SignV = statusRequest.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        statusRequest.SignV = SignV;
        this.dispatchRequest(statusRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a GenCert command for an SM2 key through the ReceiptRequest shape, with inputA as the
     * only payload; it shares the command string with sendSm2GenCert but sends no DN, device model
     * or subscriber fields.
     */
    public void sendSm2GenCertSimple(String companyId, String appId, String secretKey, String userId,
                                     String inputA, String udid, ObjectCallback callback) {

        ReceiptRequest receiptRequest = new ReceiptRequest();
        ReceiptRequest.RequestData requestData = receiptRequest.new RequestData();
        requestData.appId = appId;
        requestData.command = "GenCert";
        requestData.companyId = companyId;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.username = userId;
        requestData.inputA = inputA;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        receiptRequest.Data = requestData;
        ReceiptRequest.SignInfo SignV = receiptRequest.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        receiptRequest.SignV = SignV;
        this.dispatchRequest(receiptRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a RevokeCertSWCA command for an RSA key; inputB is the only payload, unlike
     * CertRevoke, which carries none.
     */
    public void sendRsaRevokeCertSwca(String companyId, String appId, String secretKey, int keyLen, String username,
                                      String inputB, String udid, ObjectCallback callback) {

        PlainRecord plainRecord = new PlainRecord();
        PlainRecord.RequestData requestData = plainRecord.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.command = "RevokeCertSWCA";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.inputB = inputB;
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        plainRecord.Data = requestData;
        PlainRecord.SignInfo SignV = plainRecord.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        plainRecord.SignV = SignV;
        this.dispatchRequest(plainRecord, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a DecGBEnvByServer command for an SM2 key, filling the same fields as the DEC_ENV
     * commands and taking inputB, inputC, inputA in the same positional order as sendSm2DecEnvGld.
     */
    public void sendSm2DecGbEnvByServer(String companyId, String appId, String secretKey, String userId,
                                        String inputB, String inputC, String inputA, String udid, ObjectCallback callback) {

        PayloadRequest payloadRequest = new PayloadRequest();
        PayloadRequest.PayloadData payloadData = payloadRequest.new PayloadData();
        payloadData.appId = appId;
        payloadData.clientType = "Android";
        payloadData.command = "DecGBEnvByServer";
        payloadData.companyId = companyId;
        payloadData.inputA = inputA;
        payloadData.inputC = inputC;
        payloadData.keyLen = 256;
        payloadData.keyType = "SM2";
        payloadData.inputB = inputB;
        payloadData.udid = udid;
        payloadData.secretKey = secretKey;
        payloadData.userId = userId;
        payloadData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        payloadRequest.Data = payloadData;
        PayloadRequest.PayloadSign Signature = payloadRequest.new PayloadSign();
        Signature.algorithm = "";
        Signature.value = "";
        Signature.digest = "";
        payloadRequest.SignV = Signature;
        this.dispatchRequest(payloadRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends an ImportP10 command for an SM2 key with inputA and inputB; userId is copied into
     * username, as in the RSA variant.
     */
    public void sendSm2ImportP10(String companyId, String appId, String secretKey, String userId,
                                 String inputB, String inputA, String udid, ObjectCallback callback) {

        NoticeRequest noticeRequest = new NoticeRequest();
        NoticeRequest.RequestData requestData = noticeRequest.new RequestData();
        requestData.appId = appId;
        requestData.command = "ImportP10";
        requestData.companyId = companyId;
        requestData.inputB = inputB;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.inputA = inputA;
        requestData.username = userId;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        noticeRequest.Data = requestData;
        NoticeRequest.SignInfo SignV = noticeRequest.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        noticeRequest.SignV = SignV;
        this.dispatchRequest(noticeRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a RevokeCertSWCA command for an SM2 key with inputB as the only payload.
     */
    public void sendSm2RevokeCertSwca(String companyId, String appId, String secretKey, String username,
                                      String inputB, String udid, ObjectCallback callback) {

        PlainRecordRequest plainRecordRequest = new PlainRecordRequest();
        PlainRecordRequest.RequestData requestData = plainRecordRequest.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.command = "RevokeCertSWCA";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.companyId = companyId;
        requestData.inputB = inputB;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        plainRecordRequest.Data = requestData;
        PlainRecordRequest.SignInfo signInfo = plainRecordRequest.new SignInfo();
        signInfo.algorithm = "";
        signInfo.value = "";
        signInfo.digest = "";
        plainRecordRequest.SignV = signInfo;
        this.dispatchRequest(plainRecordRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends an UpdateCertSWCA command for an RSA key with inputA and inputB; note that udid comes
     * before inputA in the parameter list, unlike CertUpdate.
     */
    public void sendRsaUpdateCertSwca(String companyId, String appId, String secretKey, int keyLen,
                                      String username, String inputB, String udid, String inputA, ObjectCallback callback) {
        PlainRecord plainRecord = new PlainRecord();
        PlainRecord.RequestData requestData = plainRecord.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.command = "UpdateCertSWCA";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.inputA = inputA;
        requestData.inputB = inputB;
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        plainRecord.Data = requestData;
        PlainRecord.SignInfo plainSignV = plainRecord.new SignInfo();
        plainSignV.algorithm = "";
        plainSignV.value = "";
        plainSignV.digest = "";
        plainRecord.SignV = plainSignV;
        this.dispatchRequest(plainRecord, callback, ResponseEnvelope.class);
    }

    /**
     * Sends a GenCert_UserInfo command for an SM2 key; compared with sendSm2GenCertSimple it adds
     * inputB, which is taken after udid in the parameter list.
     */
    public void sendSm2GenCertUserInfo(String companyId, String appId, String secretKey, String userId,
                                       String inputA, String udid, String inputB, ObjectCallback callback) {

        ReceiptRequest receiptRequest = new ReceiptRequest();
        ReceiptRequest.RequestData requestData = receiptRequest.new RequestData();
        requestData.appId = appId;
        requestData.command = "GenCert_UserInfo";
        requestData.companyId = companyId;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.username = userId;
        requestData.inputA = inputA;
        requestData.inputB = inputB;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        receiptRequest.Data = requestData;
        ReceiptRequest.SignInfo SignV = receiptRequest.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        receiptRequest.SignV = SignV;
        this.dispatchRequest(receiptRequest, callback, ReplyEnvelope.class);
    }
    /**
     * Sends a GenCert_UserInfo command for an RSA key, with the same fields and parameter order as
     * the SM2 variant plus the caller's key length.
     */
    public void sendRsaGenCertUserInfo(String companyId, String appId, String secretKey, int keyLen, String userId,
                                       String inputA, String udid, String inputB,ObjectCallback callback) {

        ReceiptResponse receiptResponse = new ReceiptResponse();
        ReceiptResponse.RequestData requestData = receiptResponse.new RequestData();
        requestData.appId = appId;
        requestData.command = "GenCert_UserInfo";
        requestData.companyId = companyId;
        requestData.keyLen = keyLen;
        requestData.keyType = "RSA" + keyLen;
        requestData.udid = udid;
        requestData.secretKey = secretKey;
        requestData.userId = userId;
        requestData.username = userId;
        requestData.inputA = inputA;
        requestData.inputB = inputB;
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(userId, udid);
        receiptResponse.Data = requestData;
        ReceiptResponse.SignInfo SignV = receiptResponse.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        receiptResponse.SignV = SignV;
        this.dispatchRequest(receiptResponse, callback, ResponseEnvelope.class);
    }

    /**
     * Sends an UpdateCertSWCA command for an SM2 key with inputA and inputB, mirroring the RSA
     * variant except for key type and reply class.
     */
    public void sendSm2UpdateCertSwca(String companyId, String appId, String secretKey, String username,
                                      String inputB, String udid, String inputA, ObjectCallback callback) {
        PlainRecordRequest plainRecordRequest = new PlainRecordRequest();
        PlainRecordRequest.RequestData requestData = plainRecordRequest.new RequestData();
        requestData.appId = appId;
        requestData.secretKey = secretKey;
        requestData.command = "UpdateCertSWCA";
        requestData.username = username;
        requestData.userId = username;
        requestData.udid = udid;
        requestData.inputA = inputA;
        requestData.companyId = companyId;
        requestData.inputB = inputB;
        requestData.keyLen = 256;
        requestData.keyType = "SM2";
        requestData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        plainRecordRequest.Data = requestData;
        PlainRecordRequest.SignInfo SignV = plainRecordRequest.new SignInfo();
        SignV.algorithm = "";
        SignV.value = "";
        SignV.digest = "";
        plainRecordRequest.SignV = SignV;
        this.dispatchRequest(plainRecordRequest, callback, ReplyEnvelope.class);
    }

    /**
     * Sends a RegistCertUserInfoSWCA command for an RSA key with a caller-supplied DN; unlike the
     * SM2 variant, it takes no p1.
     */
    public void sendRsaRegistCertUserInfo(String companyId, String appId, String secretKey, int keyLen,
                                          String username, String pin, String udid, String dn, ObjectCallback callback) {
        CertSignedResponse certSignedResponse = new CertSignedResponse();
        CertSignedResponse.CertData certData = certSignedResponse.new CertData();
        certData.appId = appId;
        certData.secretKey = secretKey;
        certData.companyId = companyId;
        certData.command = "RegistCertUserInfoSWCA";
        certData.keyLen = keyLen;
        certData.keyType = "RSA" + keyLen;
        certData.username = username;
        certData.udid = udid;
        certData.pin = pin;
        certData.userId = username;
        certData.dn = dn;
        certData.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        certData.seqNumber = SdkStorageUtils.buildUniqueId(username, udid);
        CertSignedResponse.SignInfo signInfo = certSignedResponse.new SignInfo();
        signInfo.algorithm = "";
        signInfo.value = "";
        signInfo.digest = "";
        certSignedResponse.SignV = signInfo;
        certSignedResponse.Data = certData;
        this.dispatchRequest(certSignedResponse, callback, ResponseEnvelope.class);
    }

    /**
     * A static nested class, so it keeps no reference to the sender; it delivers ServerQueryThread
     * results to the callback on the thread that created it.
     */
    private static class ResultHandler extends Handler {
        /**
         * The weak reference lets the Context be collected while a request is still pending.
         */
        private final WeakReference<Context> contextRef;
        /**
         * The callback is held strongly until the message is handled; a null callback causes a
         * NullPointerException when a result message for it arrives.
         */
        private final ObjectCallback callback;

        ResultHandler(Context context, ObjectCallback callback) {
            contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message message) {
            // If the Context has been collected by the time the result arrives, the message is
            // dropped and the callback is never called, so the caller receives no result and no
            // error.
            Context context = contextRef.get();
            if (context == null)
                return;
            // 100000 carries a parsed envelope body, 100001 a raw result object.
            switch (message.what) {
                case 100000:
                    // message.obj is cast to SignedEnvelope.EnvelopeBody; a different object under
                    // this code would throw ClassCastException on the handler's thread.
                    callback.onRecord((SignedEnvelope.EnvelopeBody) message.obj);
                    break;
                case 100001:
                    // The object is passed on unchanged; any other message code matches no case
                    // and is ignored without reaching the callback.
                    callback.onObject(message.obj);
                    break;
            }
        }
    }
}
