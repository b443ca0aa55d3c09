/*
 * Builds and sends device-key commands (register, decrypt, sign, verify, change PIN and check PIN)
 * as a JSON request over a SocketRequest, in an RSA set and an SM2 set. Each public method creates
 * a fresh request object and fills its inner data record: the command name, app and company
 * credentials, key length and type, user and device ids, and a sequence number from
 * SdkStorageUtils. Every method except the two registrations also attaches a sign block. The
 * method then passes the object to the private execute, which serializes it with Gson and parses
 * the reply into ResponseEnvelope for RSA calls or ReplyEnvelope for SM2 calls. The only state
 * kept between calls is the Context given at construction, so the class itself imposes no call
 * order.
 */
package quatetix.saas.mobileshield.sdk.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.content.Context;

import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.ErrorResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.PayloadResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.ResultResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.StatusResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedresponse.VerifyResponse;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.ErrorRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.PayloadRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.ResultRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.StatusRequest;
import quatetix.saas.mobileshield.sdk.business.entity.data.signedrequest.VerifyRequest;
import quatetix.saas.mobileshield.sdk.business.entity.model.response.ResponseEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.business.network.SocketRequest;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;

public class ApiClient {

    /**
     * Held for the client's lifetime and passed to every SocketRequest that execute creates.
     */
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    // Serializes the message, sends it and parses the reply into responseType.
    private <T> T execute(Object message, Class<T> responseType) throws BusinessException {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // SocketRequest is told the reply class, and its result is cast to T without a check. If
        // the parsed object is not of responseType, the failure appears as a ClassCastException at
        // the caller's assignment rather than here.
        return (T) new SocketRequest(context)
                .setRequest(gson.toJson(message))
                .setResponseType(responseType)
                .execute();
    }

    public ResponseEnvelope registerDevice(String companyId, String appId, String secretKey,
            int keyLength, String keyType, String userId, String companyName, String deviceId) throws BusinessException {
        // Registration sends only a data record and attaches no sign block, unlike every other
        // command in this class.
        ErrorResponse request = new ErrorResponse();
        // Each inner record is created through request.new, so it is bound to this request
        // instance before being stored in request.Data.
        ErrorResponse.RequestData data = request.new RequestData();
        data.appId = appId;
        data.secretKey = secretKey;
        data.companyId = companyId;
        data.command = "Register";
        data.keyLen = keyLength;
        // The key type is derived from the same number as keyLen, so the two always agree; for
        // example, keyLength 2048 gives keyLen 2048 and keyType "RSA2048".
        data.keyType = "RSA" + keyLength;
        data.username = userId;
        data.udid = deviceId;
        // inputA carries the company name for registration. The other commands put their
        // own payload here.
        data.inputA = companyName;
        data.userId = userId;
        // A fixed subject in distinguished-name form; the SM2 registration sends the identical
        // string.
        data.inputB = "C=CN,L=test,OU=test,CN=test";
        // Only the two registration requests carry the device model.
        data.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        // Every method derives seqNumber the same way, from userId and deviceId through
        // buildUniqueId.
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        return execute(request, ResponseEnvelope.class);
    }

    public ResponseEnvelope decryptData(int keyLength, String companyId, String appId,
            String secretKey, String userId, String pin, String encryptedData, String deviceId) throws BusinessException {
        PayloadResponse request = new PayloadResponse();
        PayloadResponse.PayloadData data = request.new PayloadData();
        data.appId = appId;
        data.clientType = "Android";
        data.command = "DataDec";
        data.companyId = companyId;
        // The ciphertext travels in inputA and the PIN in inputB; the SM2 decrypt uses the same
        // slots.
        data.inputA = encryptedData;
        data.keyLen = keyLength;
        data.keyType = "RSA" + keyLength;
        data.inputB = pin;
        data.udid = deviceId;
        data.secretKey = secretKey;
        data.userId = userId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        // The sign block is built with all three fields empty and attached as SignV; sign, verify
        // and both PIN commands attach theirs the same way.
        PayloadResponse.PayloadSign sign = request.new PayloadSign();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ResponseEnvelope.class);
    }

    public ResponseEnvelope sign(String companyId, String appId, String secretKey,
            int keyLength, String userId, String pin, String signData, String deviceId) throws BusinessException {
        VerifyResponse request = new VerifyResponse();
        VerifyResponse.RequestData data = request.new RequestData();
        // The data to sign goes in inputA and the PIN in inputB, which matches the decrypt layout
        // of payload first and PIN second.
        data.inputA = signData;
        data.clientType = "Android";
        data.command = "Sign";
        // Both username and userId are set to userId here, as they are in registration and verify.
        data.username = userId;
        data.keyLen = keyLength;
        data.keyType = "RSA" + keyLength;
        data.inputB = pin;
        data.userId = userId;
        data.udid = deviceId;
        data.secretKey = secretKey;
        data.appId = appId;
        data.companyId = companyId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        VerifyResponse.SignInfo sign = request.new SignInfo();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ResponseEnvelope.class);
    }

    public ResponseEnvelope verify(String companyId, String appId, String secretKey,
            int keyLength, String userId, String signData, String rawData, String deviceId) throws BusinessException {
        // Verify carries no PIN and, unlike sign, sets no clientType; the signature and the raw
        // data fill the two input slots.
        ResultResponse request = new ResultResponse();
        ResultResponse.RequestData data = request.new RequestData();
        data.appId = appId;
        data.secretKey = secretKey;
        data.companyId = companyId;
        data.inputA = signData;
        data.keyLen = keyLength;
        data.keyType = "RSA" + keyLength;
        // The raw data travels in inputB, and the signature travels in inputA.
        data.inputB = rawData;
        data.command = "Verify";
        data.username = userId;
        data.userId = userId;
        data.udid = deviceId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        ResultResponse.SignInfo sign = request.new SignInfo();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ResponseEnvelope.class);
    }

    /**
     * The new PIN goes in inputA and the current PIN goes in inputB. Swapping them would send the wrong
     * value as the credential.
     */
    public ResponseEnvelope changePin(int keyLength, String companyId, String appId,
            String secretKey, String userId, String oldPin, String newPin, String deviceId) throws BusinessException {
        StatusResponse request = new StatusResponse();
        StatusResponse.RequestData data = request.new RequestData();
        data.appId = appId;
        data.clientType = "Android";
        data.command = "changePin";
        data.companyId = companyId;
        data.keyLen = keyLength;
        data.keyType = "RSA" + keyLength;
        data.inputA = newPin;
        data.inputB = oldPin;
        data.udid = deviceId;
        data.secretKey = secretKey;
        data.userId = userId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        StatusResponse.SignInfo sign = request.new SignInfo();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ResponseEnvelope.class);
    }

    public ResponseEnvelope checkPin(int keyLength, String companyId, String appId,
            String secretKey, String userId, String pin, String deviceId) throws BusinessException {
        // inputA is left unset and the PIN goes in inputB, the same slot where changePin puts the
        // current PIN.
        StatusResponse request = new StatusResponse();
        StatusResponse.RequestData data = request.new RequestData();
        data.appId = appId;
        data.clientType = "Android";
        data.command = "checkPin";
        data.companyId = companyId;
        data.keyLen = keyLength;
        data.keyType = "RSA" + keyLength;
        data.inputB = pin;
        data.udid = deviceId;
        data.secretKey = secretKey;
        data.userId = userId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        StatusResponse.SignInfo sign = request.new SignInfo();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ResponseEnvelope.class);
    }

    // ==================== SM2 / GM methods ====================

    public ReplyEnvelope registerDeviceSm2(String companyId, String appId, String secretKey,
            String keyType, String userId, String companyName, String certData, String deviceId) throws BusinessException {
        // The SM2 registration mirrors the RSA one field for field, except that the key length and
        // type are fixed and inputC is added.
        ErrorRequest request = new ErrorRequest();
        ErrorRequest.RequestData data = request.new RequestData();
        data.appId = appId;
        data.secretKey = secretKey;
        data.companyId = companyId;
        data.command = "Register";
        data.username = userId;
        data.udid = deviceId;
        data.inputA = companyName;
        // The key length is fixed at 256 and the type at "SM2" whatever the caller passes, so
        // keyType plays no part in the request.
        data.keyLen = 256;
        data.keyType = "SM2";
        data.inputB = "C=CN,L=test,OU=test,CN=test";
        // The certificate data rides in inputC. The company name stays in inputA, as in the RSA
        // registration.
        data.inputC = certData;
        data.userId = userId;
        data.phoneBrand = SdkStorageUtils.getDeviceModelInfo();
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        // SM2 calls parse their reply into ReplyEnvelope, not ResponseEnvelope, so callers must
        // handle the two result types separately.
        return execute(request, ReplyEnvelope.class);
    }

    public ReplyEnvelope decryptDataSm2(String companyId, String appId, String secretKey,
            String userId, String pin, String encryptedData, String deviceId) throws BusinessException {
        // This uses the same slot layout as the RSA decrypt, with ciphertext in inputA and PIN in
        // inputB, but with the fixed SM2 key settings.
        PayloadRequest request = new PayloadRequest();
        PayloadRequest.PayloadData data = request.new PayloadData();
        data.appId = appId;
        data.clientType = "Android";
        data.command = "DataDec";
        data.companyId = companyId;
        data.inputA = encryptedData;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.inputB = pin;
        data.udid = deviceId;
        data.secretKey = secretKey;
        data.userId = userId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        PayloadRequest.PayloadSign sign = request.new PayloadSign();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ReplyEnvelope.class);
    }

    /**
     * resultData is sent in inputC, alongside the data to sign.
     */
    public ReplyEnvelope signSm2(String companyId, String appId, String secretKey,
            String userId, String pin, String signData, String resultData, String deviceId) throws BusinessException {
        // Of the SM2 commands, only this one and registration fill inputC.
        VerifyRequest request = new VerifyRequest();
        VerifyRequest.RequestData data = request.new RequestData();
        data.appId = appId;
        data.secretKey = secretKey;
        data.companyId = companyId;
        data.command = "Sign";
        data.username = userId;
        data.inputA = signData;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.inputB = pin;
        data.inputC = resultData;
        data.userId = userId;
        data.clientType = "Android";
        data.udid = deviceId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        VerifyRequest.SignInfo sign = request.new SignInfo();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ReplyEnvelope.class);
    }

    public ReplyEnvelope verifySm2(String companyId, String appId, String secretKey,
            String userId, String signData, String rawData, String deviceId) throws BusinessException {
        // As in the RSA verify, no PIN is sent and no clientType is set, so this call needs only
        // the signature and the raw data.
        ResultRequest request = new ResultRequest();
        ResultRequest.RequestData data = request.new RequestData();
        data.appId = appId;
        data.secretKey = secretKey;
        data.companyId = companyId;
        data.inputA = signData;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.inputB = rawData;
        data.command = "Verify";
        data.username = userId;
        data.userId = userId;
        data.udid = deviceId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        ResultRequest.SignInfo sign = request.new SignInfo();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ReplyEnvelope.class);
    }

    /**
     * As with the RSA call, the new PIN is in inputA and the old PIN is in inputB.
     */
    public ReplyEnvelope changePinSm2(String companyId, String appId, String secretKey,
            String userId, String oldPin, String newPin, String deviceId) throws BusinessException {
        // The request is built exactly like the RSA changePin apart from the fixed 256-bit SM2 key
        // settings.
        StatusRequest request = new StatusRequest();
        StatusRequest.RequestData data = request.new RequestData();
        data.appId = appId;
        data.clientType = "Android";
        data.command = "changePin";
        data.companyId = companyId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.inputA = newPin;
        data.inputB = oldPin;
        data.udid = deviceId;
        data.secretKey = secretKey;
        data.userId = userId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        StatusRequest.SignInfo sign = request.new SignInfo();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ReplyEnvelope.class);
    }

    public ReplyEnvelope checkPinSm2(String companyId, String appId, String secretKey,
            String userId, String pin, String deviceId) throws BusinessException {
        // Only inputB is filled, with the PIN to check, and inputA stays unset, matching checkPin
        // in the RSA set.
        StatusRequest request = new StatusRequest();
        StatusRequest.RequestData data = request.new RequestData();
        data.appId = appId;
        data.clientType = "Android";
        data.command = "checkPin";
        data.companyId = companyId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.inputB = pin;
        data.udid = deviceId;
        data.secretKey = secretKey;
        data.userId = userId;
        data.seqNumber = SdkStorageUtils.buildUniqueId(userId, deviceId);
        request.Data = data;
        StatusRequest.SignInfo sign = request.new SignInfo();
        sign.algorithm = "";
        sign.value = "";
        sign.digest = "";
        request.SignV = sign;
        return execute(request, ReplyEnvelope.class);
    }
}
