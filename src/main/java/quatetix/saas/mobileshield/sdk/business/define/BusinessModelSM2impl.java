/*
 * Maps the overloaded sendRequest, sendRequest2 to sendRequest6 and the verification methods of
 * CryptoSegment onto one RequestMethodSM2, which is built from the Android context at
 * construction. Most overloads pass on the stored appKey, deviceId and current secretKey with the
 * caller's id, code, payload and callback. The work and its result then happen inside
 * RequestMethodSM2 and reach the caller only through that callback. No overload here reads the int
 * type argument; the parameter list alone decides which RequestMethodSM2 method runs.
 * ResponseHandler is a separate Handler that turns a JSON reply message into either a
 * ReplyEnvelope or an error body for an ObjectCallback.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;
import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.entity.model.reply.ReplyEnvelope;
import quatetix.saas.mobileshield.sdk.business.callback.ListCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MapCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ResultCallback;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodSM2;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;

/**
 * 基于SM2实现的业务模式
 */
public class BusinessModelSM2impl extends CryptoSegment {
    /**
     * Shared by every instance method; created once per instance from the context given to the
     * constructor.
     */
    private final RequestMethodSM2 requestMethod;
    private final String appKey;
    /**
     * Not final so updateSecretKey can replace it; requests already forwarded keep the value they
     * were given.
     */
    private String secretKey;
    /**
     * Whatever SdkStorageUtils.getPackageNameOrDefault yields for the construction context; fixed
     * for the life of the instance.
     */
    private final String deviceId;
    /**
     * Both constructors end in the four-argument one, which always replaces this empty map with
     * its argument, so after the three-argument constructor the field is null and setExtraParams
     * receives that null.
     */
    private Map<String, String> extraParams = new HashMap<>();


    /**
     * 构造方法，不附加额外参数
     *
     * @param appkey    AppKey
     * @param secretKey secretKey
     */
    public BusinessModelSM2impl(@NonNull Context context, @NonNull String appkey,
                                @NonNull String secretKey) {
        // Delegates with null extra parameters; see the extraParams field for the effect.
        this(context, appkey, secretKey, null);
    }

    /**
     * Stores the caller's map by reference, so later changes the caller makes to it are seen by
     * the requests that pass it on.
     */
    public BusinessModelSM2impl(@NonNull Context context, @NonNull String appkey,
                                @NonNull String secretKey,
                                Map<String, String> extraParams) {
        requestMethod = new RequestMethodSM2(context);
        this.appKey = appkey;
        this.secretKey = secretKey;
        deviceId = SdkStorageUtils.getPackageNameOrDefault(context);
        this.extraParams = extraParams;
    }


    /**
     * Watch the argument order handed on: content comes before id, code and extra, unlike most
     * other overloads, where id and code lead.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code, @NonNull String content,
                                                  @NonNull String extra,
                                                  @NonNull MessageCallback callback) {
        requestMethod.requestCertificateAsync(this.appKey, this.deviceId, this.secretKey, content,
                id, code, extra, callback);
    }
    /**
     * content may be null here and goes unchanged to requestSignatureAsync, again placed ahead of
     * id and code.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code, @Nullable String content,
                              @NonNull MessageCallback callback) {
        requestMethod.requestSignatureAsync(this.appKey, this.deviceId, this.secretKey, content,
                id, code, callback);
    }
    /**
     * Only the extra content and extra strings set this apart from the shorter list overload; this
     * one reaches signHashListAsync, the other signHashes.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code, List<String> items,
                                                  @NonNull String content, @NonNull String extra,
                                                  @NonNull MapCallback callback) {
        requestMethod.signHashListAsync(this.appKey, this.deviceId,
                this.secretKey, id, code, items, content, extra, callback);
    }
    /**
     * This overload and the list overload of sendRequest2 both call decryptBatchAsync with the same arguments, so
     * both follow the same path.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code,
                                                  List<SessionInfo> sessions,
                              @NonNull ListCallback callback) {
        requestMethod.decryptBatchAsync(appKey, deviceId, secretKey, id, code, sessions, callback);
    }
    /**
     * Takes the same list of items as the signHashListAsync overload but no content or extra;
     * items is forwarded as is, null or empty included.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code, List<String> items,
                              @NonNull MapCallback callback) {
        requestMethod.signHashes(this.appKey, this.deviceId, this.secretKey,
                id, code, items, callback);
    }
    /**
     * id and code come before the request object here, the same order queryDetails uses below,
     * though queryDetails drops code.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code,
                                                  @NonNull OperationRequest request,
                                  @NonNull ResultCallback callback) {
        requestMethod.sendSecureRequest(appKey, deviceId, secretKey, id, code, request, callback);
    }
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code,
                                                  @NonNull CertInfo certInfo,
                              @NonNull MessageCallback callback) {
        requestMethod.sendSecureQuery(appKey, deviceId, secretKey, id, code, certInfo, callback);
    }
    /**
     * Only the credentials, id and code are sent; there is no payload.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code,
                              @NonNull MessageCallback callback) {
        requestMethod.sendSimpleQuery(appKey, deviceId, secretKey, id, code, callback);
    }
    /**
     * Declares IOException, so any such failure from postEncryptedData reaches the caller as a
     * thrown exception rather than through the callback.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code, @NonNull byte[] data,
                                                  @NonNull String content, @NonNull String extra,
                                                  @NonNull MessageCallback callback)
            throws IOException {
        requestMethod.postEncryptedData(appKey, deviceId, secretKey, id, code, data, content, extra,
                callback);
    }
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code,
                                                  @NonNull @Size(32L) byte[] data,
                              @NonNull MessageCallback callback) {
        requestMethod.postSignedData(this.appKey, this.deviceId, this.secretKey, id,
                code, data, callback);
    }
    /**
     * The three byte arrays, option and subOption go through in the same order; extraData may be
     * null.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull String code,
                                                  @NonNull byte[] data,
                                                  @NonNull byte[] secondData,
                                                  @NonNull byte[] thirdData,
                                                  int option,
                                                  int subOption,
                                                  @Nullable byte[] extraData,
                                                  @NonNull MessageCallback callback) throws IOException {
        requestMethod.postKeyedData(this.appKey, this.deviceId, this.secretKey, id, code, data, secondData, thirdData, option, subOption, extraData, callback);
    }
    /**
     * The only OperationRequest overload without a code, which is why it reaches queryDetails
     * rather than sendSecureRequest.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull OperationRequest request,
                                  @NonNull ResultCallback callback) {
        requestMethod.queryDetails(appKey, deviceId, secretKey, id, request, callback);
    }
    /**
     * id comes before appKey and secretKey in this call, and deviceId is not passed, unlike the
     * calls that carry credentials above.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                              @NonNull MessageCallback callback) {
        // This is one of three calls that pass extraParams; the others are the device binding call
        // and requestCert. No other request sees these parameters.
        requestMethod.setExtraParams(extraParams).fetchCachedInfo(id, appKey, secretKey, callback);
    }
    /**
     * SdkStorageUtils Base64-decodes encodedData before the call, so the callee gets raw bytes; no
     * app credentials are passed, only id and the two byte arrays.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull @Size(32L) byte[] data,
                                                  @NonNull String encodedData,
                              @NonNull MessageCallback callback) {
        requestMethod.verifySm2Signature(id, data, SdkStorageUtils.base64Decode(encodedData), callback);
    }
    /**
     * Passes none of appKey, deviceId or secretKey; the operation depends only on id and data.
     */
    @Override
    public void sendRequest(int type, @NonNull String id,
                                                  @NonNull byte[] data,
                              @NonNull MessageCallback callback) {
        requestMethod.encryptForStored(id, data, callback);

    }
    /**
     * The lack of a type argument sets this apart from the typed sendRequest that takes id and a
     * callback; extraParams is attached before bindDeviceId runs.
     */
    @Override
    public void sendRequest(String id, @NonNull String code,
                              @NonNull MessageCallback callback) {
        requestMethod.setExtraParams(extraParams).bindDeviceId(id, code, callback);
    }

    /**
     * With no type argument, this overload is picked by the byte array followed by option and
     * subOption. sendRequest2, sendRequest3 and sendRequest4 share this exact shape and route to
     * the other envelope-decryption methods.
     */
    @Override
    public void sendRequest(@NonNull String id,
                                                  @NonNull String code,
                                                  @NonNull byte[] data,
                                                  int option,
                                                  int subOption,
                                                  byte[] extraData,
                                                  @NonNull MessageCallback callback) throws IOException {
        requestMethod.decryptResponse(appKey, deviceId, secretKey, id, code, data, option, subOption,
                extraData, callback);
    }

    /**
     * Only the missing type argument sets this apart from the typed byte-array overloads; it
     * forwards to decryptAndSubmit.
     */
    @Override
    public void sendRequest(@NonNull String id, @NonNull String code,
                                                  @NonNull byte[] data,
                                  @NonNull MessageCallback callback) throws IOException {
        requestMethod.decryptAndSubmit(appKey, deviceId, secretKey, id, code, data, callback);
    }
    /**
     * Static call, so the instance's credentials, requestMethod and the type argument play no
     * part. The boolean from verifyCertSignature is returned directly, and any SdkException
     * propagates to the caller.
     */
    @Override
    public boolean verifyWithKey(byte[] data, byte[] secondData, byte[] thirdData, int type) throws SdkException {
        return RequestMethodSM2.verifyCertSignature(data, secondData, thirdData);
    }

    /**
     * Forwards to refreshRecord with exactly the same arguments as the sendRequest4 overload of
     * the same shape, so both produce the same request.
     */
    @Override
    public void sendRequest2(int type, @NonNull String id, @NonNull String code, @NonNull String content, @NonNull MessageCallback callback) {
        requestMethod.refreshRecord(this.appKey, this.deviceId, this.secretKey, id, code, content, callback);
    }

    @Override
    public void sendRequest2(int type, @NonNull String id, @NonNull String code, List<SessionInfo> sessions, @NonNull ListCallback callback) {
        requestMethod.decryptBatchAsync(appKey, deviceId, secretKey, id, code, sessions, callback);
    }
    @Override
    public void sendRequest2(int type, @NonNull String id, @NonNull String code, @NonNull MessageCallback callback) {
        requestMethod.fetchRecord(appKey, deviceId, secretKey, id, code, callback);
    }

    /**
     * As with the postEncryptedData overload, any IOException from signMessage propagates out of
     * this method.
     */
    @Override
    public void sendRequest2(int type, @NonNull String id, @NonNull String code, @NonNull byte[] data, @NonNull String content, @NonNull String extra, @NonNull MessageCallback callback) throws IOException {
        requestMethod.signMessage(appKey, deviceId, secretKey, id, code, data, content, extra, callback);

    }

    @Override
    public void sendRequest2(int type, @NonNull String id, @NonNull String code, @NonNull byte[] data, @NonNull MessageCallback callback) {
        requestMethod.decryptData(appKey, deviceId, secretKey,id, code, data, callback);
    }

    /**
     * queryStatus gets only the credentials and id.
     */
    @Override
    public void sendRequest2(int type, @NonNull String id, @NonNull MessageCallback callback) {
        requestMethod.queryStatus(appKey, deviceId, secretKey,id, callback);
    }

    /**
     * Same Base64 handling as the verifySm2Signature overload, but here the credentials are also
     * sent to postKeyPair.
     */
    @Override
    public void sendRequest2(int type, @NonNull String id, @NonNull @Size(32L) byte[] data, @NonNull String encodedData, @NonNull MessageCallback callback) {
        requestMethod.postKeyPair(appKey, deviceId, secretKey,id, data, SdkStorageUtils.base64Decode(encodedData), callback);
    }

    @Override
    public void sendRequest2(@NonNull String id, @NonNull String code, @NonNull byte[] data, int option, int subOption, byte[] extraData, @NonNull MessageCallback callback) throws IOException {
        requestMethod.decryptDigitalEnvelope(appKey, deviceId, secretKey,id, code, data, option, subOption, extraData, callback);

    }

    /**
     * Returns the result of verifyWithPublicKey directly; every listed checked exception from the
     * certificate and signature libraries propagates unchanged.
     */
    @Override
    public boolean verifySignature(@NonNull byte[] data, @NonNull byte[] secondData) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CRLException, CertificateEncodingException {
        return requestMethod.verifyWithPublicKey(data, secondData);
    }

    /**
     * Calls requestCert without setExtraParams. sendRequest6 calls the same method with identical
     * arguments after attaching extraParams.
     */
    @Override
    public void sendRequest3(int type, @NonNull String id, @NonNull String code, @NonNull String content, @NonNull MessageCallback callback) {
        requestMethod.requestCert(appKey, deviceId, secretKey, id, code, content, callback);

    }

    @Override
    public void sendRequest3(int type, @NonNull String id, @NonNull String code, @NonNull MessageCallback callback) {
        requestMethod.sendSignedRequest(appKey, deviceId, secretKey, id, code, callback);

    }

    @Override
    public void sendRequest3(int type, @NonNull String id, @NonNull String code, @NonNull byte[] data, @NonNull MessageCallback callback) {
        requestMethod.decryptEnvelopeByType(appKey, deviceId, secretKey, id, code, data, callback);
    }

    /**
     * Only id and callback reach getSignCert; no credentials are sent.
     */
    @Override
    public void sendRequest3(int type, @NonNull String id, @NonNull MessageCallback callback) {
        requestMethod.getSignCert(id, callback);
    }

    @Override
    public void sendRequest3(@NonNull String id, @NonNull String code, @NonNull byte[] data, int option, int subOption, byte[] extraData, @NonNull MessageCallback callback) throws IOException {
        requestMethod.decryptEnvelope(appKey, deviceId, secretKey,id, code,
                data, option, subOption, extraData, callback);
    }

    /**
     * Calls refreshRecord again, the same call as the matching sendRequest2 overload.
     */
    @Override
    public void sendRequest4(int type, @NonNull String id, @NonNull String code, @NonNull String content, @NonNull MessageCallback callback) {
        requestMethod.refreshRecord(appKey, deviceId, secretKey, id, code, content, callback);

    }

    @Override
    public void sendRequest4(int type, @NonNull String id, @NonNull String code, @NonNull MessageCallback callback) {
        requestMethod.sendPinRequest(appKey, deviceId, secretKey, id, code, callback);

    }

    @Override
    public void sendRequest4(int type, @NonNull String id, @NonNull String code, @NonNull byte[] data, @NonNull MessageCallback callback) throws IOException {
        requestMethod.decryptAndCommit(appKey, deviceId, secretKey,id, code, data, callback);
    }

    /**
     * Only id goes to fetchStoredValue.
     */
    @Override
    public void sendRequest4(int type, @NonNull String id, @NonNull MessageCallback callback) {
        requestMethod.fetchStoredValue(id, callback);

    }

    @Override
    public void sendRequest4(@NonNull String id, @NonNull String code, @NonNull byte[] data, int option, int subOption, byte[] extraData, @NonNull MessageCallback callback) throws IOException {
        requestMethod.stepDecryptEnvelope(appKey, deviceId, secretKey,id, code, data, option, subOption, extraData, callback);

    }

    @Override
    public void sendRequest5(int type, @NonNull String id, @NonNull String code, @NonNull String content, @NonNull MessageCallback callback) {
        requestMethod.fetchVerifiedValue(appKey, deviceId, secretKey, id, code, content, callback);
    }

    /**
     * code is not annotated NonNull here, so a null code is passed through to checkKeyEntry; no
     * credentials are sent.
     */
    @Override
    public void sendRequest5(int type, @NonNull String id, String code, @NonNull MessageCallback callback) {
        requestMethod.checkKeyEntry(id, code, callback);
    }

    @Override
    public void sendRequest5(int type, @NonNull String id, @NonNull String code, @NonNull byte[] data, @NonNull MessageCallback callback) throws IOException {
        requestMethod.fetchAndDecrypt(appKey, deviceId, secretKey, id, code, data, callback);
    }

    @Override
    public void sendRequest6(int type, @NonNull String id, @NonNull String code, @NonNull String content, @NonNull MessageCallback callback) {
        // This call goes through setExtraParams, like fetchCachedInfo and bindDeviceId.
        requestMethod.setExtraParams(extraParams).requestCert(appKey, deviceId, secretKey, id, code, content, callback);
    }

    /**
     * Android Handler that delivers reply messages to an ObjectCallback. It holds the Context
     * weakly, so a pending message does not keep that Context alive.
     */
    public static class ResponseHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final ObjectCallback callback;

        public ResponseHandler(Context context, ObjectCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.callback= callback;
        }

        /**
         * Acts only while the Context is still reachable and msg.what is 100. Any other message,
         * or one that arrives after the Context was collected, is dropped without a callback.
         */
        @Override
        public void handleMessage(Message msg) {
            // Builds a new Gson instance for each message handled.
            com.google.gson.Gson jsonParser = new com.google.gson.Gson();
            Context context = contextRef.get();
            if (context != null && msg.what == 100) {
                ReplyEnvelope responseEnvelope = null;
                String message=null;
                // If obj is not a String, the cast failure is swallowed and message stays null
                // before parsing.
                try {
                    message = (String) msg.obj;
                } catch (Exception e) {
                }
                responseEnvelope = jsonParser.fromJson(message, ReplyEnvelope.class);
                // equals is called on the literal, so a null result takes the else branch. For
                // example, a reply with result null and msg "x" yields onRecord with code null and
                // message "x".
                if("0x00000000".equals(responseEnvelope.Data.result)){
                    callback.onObject(responseEnvelope);
                }else {
                    // A result that does not match is copied into a fresh EnvelopeBody: Data.msg
                    // becomes message and Data.result becomes code, so the caller sees the
                    // server's own code.
                    SignedEnvelope.EnvelopeBody envelopeBody= new SignedEnvelope.EnvelopeBody();
                    envelopeBody.message= responseEnvelope.Data.msg;
                    envelopeBody.code= responseEnvelope.Data.result;
                    callback.onRecord(envelopeBody);
                }
            }
        }
    }
    /**
     * The Keep annotation stops code shrinking from removing this method. Every overload reads the
     * field at call time, so each request issued afterwards uses the new value.
     */
    @Keep
    public void updateSecretKey(String secretKey) {
        this.secretKey=secretKey;
    }
}
