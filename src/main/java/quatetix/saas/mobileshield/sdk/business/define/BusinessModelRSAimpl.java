/*
 * Adapts the CryptoSegment request interface to an RSA back end by forwarding each overloaded
 * sendRequest* call, and the two boolean verifiers, to one RequestMethodRSA built from the
 * Context. Most forwarded calls carry the app key, device id and current secret key held in
 * fields. A few calls pass none of them: verify, encrypt, reading the stored key, and reading or
 * saving the sign certificate. Results come back through the supplied callback, except for the two
 * verifiers, which return booleans. Overloads this back end does not serve throw a checked
 * Exception through sneakyThrow, and one overload has an empty body.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.callback.ListCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MapCallback;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.callback.ResultCallback;
import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.data.OperationRequest;
import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodRSA;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;

/**
 * Every method reads the fields at call time, so a secret key replaced through updateSecretKey
 * applies to all later requests.
 */
public class BusinessModelRSAimpl extends CryptoSegment {
    private final String appKey;
    private final String deviceId;
    /**
     * Not final so updateSecretKey can replace it; nothing caches it, so each credentialed call
     * reads the current value.
     */
    private String secretKey;
    private final RequestMethodRSA requestMethod;
    /**
     * The constructor always overwrites this empty-map initializer, so the field is null when the
     * three-argument constructor is used. Only sendRequest6 and the key-existence check pass it
     * on, through withHeaders.
     */
    private Map<String, String> extraParams = new HashMap<>();

    /**
     * Convenience form for callers with no extra header values; the null it passes ends up stored
     * in extraParams.
     */
    public BusinessModelRSAimpl(@NonNull Context context, @NonNull String appKey, @NonNull String secretKey) {
        this(context, appKey, secretKey, null);
    }

    public BusinessModelRSAimpl(@NonNull Context context, @NonNull String appKey, @NonNull String secretKey, Map<String, String> extraParams) {
        requestMethod = new RequestMethodRSA(context);
        this.appKey = appKey;
        this.secretKey = secretKey;


        // Computed once from the Context and reused as the device identifier in every request that
        // carries credentials.
        this.deviceId = SdkStorageUtils.getPackageNameOrDefault(context);

        this.extraParams = extraParams;
    }

    @Keep
    public void updateSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public void sendRequest(@Size(max = 2048, min = 1024, multiple = 1024) int size, @NonNull String keyType, @NonNull String data, @NonNull String password, @NonNull String keyTag,
                            @NonNull MessageCallback callback) {
        // Arguments are reordered for signPkcs7Async (password before keyType and data, keyTag
        // last), so any change to either signature must keep this mapping.
        requestMethod.signPkcs7Async(appKey, deviceId, secretKey, size, password, keyType, data, keyTag, callback);
    }

    @Override
    public void sendRequest(@Size(max = 2048, min = 1024, multiple = 1024) int size, @NonNull String keyType, @NonNull String keyTag, @Nullable String keyPassword, @NonNull MessageCallback callback) {
        // keyPassword may be null and is passed through unchanged.
        requestMethod.generateKeyAsync(appKey, deviceId, secretKey, size, keyPassword, keyType, keyTag, callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull String keyTag, List<String> myKeyTags, @NonNull MapCallback callback) {
        requestMethod.signPkcs1ListAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, myKeyTags, callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull String keyTag, List<String> keyTags, @NonNull String password, @NonNull String session, @NonNull MapCallback callback) {
        requestMethod.signPkcs7ListAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, keyTags, password, session, callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull String keyTag, List<SessionInfo> list, @NonNull ListCallback callback) {
        // Unsupported on this back end. The checked Exception escapes undeclared via sneakyThrow,
        // so a caller must catch Exception or Throwable to intercept it, and the callback is never
        // invoked. The other unsupported overloads behave the same way.
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest4(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull MessageCallback callback) {
        requestMethod.logoutCertAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, @NonNull String password, @NonNull String session, @NonNull MessageCallback callback) throws IOException, CertificateParsingException {
        requestMethod.signPkcs7BytesAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, bytes, password, session, callback);
    }

    @Override
    public void sendRequest(@Size(max = 2048, min = 1024, multiple = 1024) int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull @Size(max = 256, min = 128, multiple = 128) byte[] bytes, @NonNull MessageCallback callback) {
        requestMethod.signDataAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, bytes, callback);
    }

    @Override
    public void sendRequest(@NonNull String keyType, @NonNull String keyq, @NonNull byte[] InputData, int apiVersion, int d, byte[] signature, @NonNull MessageCallback callback) {
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest(@Size(max = 2048, min = 1024, multiple = 1024) int size, @NonNull String keyType, @NonNull @Size(max = 256, min = 32, multiple = 32) byte[] bytes, @NonNull String signature, @NonNull MessageCallback callback) {
        // The Base64 signature is decoded before the call. No app key, device id or secret key is
        // passed, unlike the credentialed variant in sendRequest2. The bytes hint allows 32 to 256
        // in steps of 32.
        requestMethod.verifyAsync(size, keyType, bytes, SdkStorageUtils.base64Decode(signature), callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, @NonNull byte[] data, @NonNull byte[] iv, int padding, int algo, @Nullable byte[] tag, @NonNull MessageCallback callback) {
        // symmetricDecryptAsync takes apiVersion before the credentials; padding, algo and the
        // nullable tag are passed through without checks.
        requestMethod.symmetricDecryptAsync(apiVersion, appKey, deviceId, secretKey, keyType, keyTag, bytes, data, iv, padding, algo, tag, callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull OperationRequest operationRequest, @NonNull ResultCallback callback) {
        requestMethod.generateKeyOperationAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, operationRequest, callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull OperationRequest operationRequest, @NonNull ResultCallback callback) {
        requestMethod.updateRsaCertOperationAsync(appKey, deviceId, secretKey, apiVersion, keyType, operationRequest, callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull CertInfo certInfo, @NonNull MessageCallback callback) {
        requestMethod.genCertWithP10Async(apiVersion, appKey, deviceId, secretKey, keyType, keyTag, certInfo, callback);
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull MessageCallback callback) {
        requestMethod.generateCertAsync(apiVersion, appKey, deviceId, secretKey, keyType, keyTag, callback);
    }

    @Override
    public void sendRequest(String keyType, @NonNull String keyTag, @NonNull MessageCallback callback) {
        // 不支持此接口，不做任何处理
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyType, @NonNull byte[] bytes, @NonNull MessageCallback callback) {
        // Sent without any credentials; only the version, key type and plaintext bytes reach
        // encryptAsync.
        requestMethod.encryptAsync(apiVersion, keyType, bytes, callback);
    }

    @Override
    public void sendRequest(@NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, @NonNull MessageCallback callback) {
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest3(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull String b64Csr, @NonNull MessageCallback callback) {
        requestMethod.genCertAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, b64Csr, callback);
    }

    @Override
    public void sendRequest3(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull MessageCallback callback) {
        requestMethod.signAndSendAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, callback);
    }

    @Override
    public void sendRequest3(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull byte[] cert, @NonNull MessageCallback callback) {
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest3(int apiVersion, @NonNull String keyType, @NonNull MessageCallback callback) {
        // Reads the stored key with no credentials and no keyTag.
        requestMethod.getStoredKey(apiVersion, keyType, callback);
    }

    @Override
    public void sendRequest3(@NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, int padding, int algo, byte[] tag, @NonNull MessageCallback callback) {
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest2(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull String keyPassword, @NonNull MessageCallback callback) {
        requestMethod.updateCertAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, keyPassword, callback);
    }

    @Override
    public void sendRequest2(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull MessageCallback callback) {
        requestMethod.updateRsaCertAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, callback);
    }

    @Override
    public void sendRequest2(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, @NonNull MessageCallback callback) {
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest2(int apiVersion, @NonNull String keyType, @NonNull MessageCallback callback) {
        // Like getStoredKey, this call carries only apiVersion and keyType.
        requestMethod.readSignCert(apiVersion, keyType, callback);
    }

    @Override
    public void sendRequest2(@NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, int padding, int algo, byte[] tag, @NonNull MessageCallback callback){
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest5(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull String password, @NonNull MessageCallback callback) {
        requestMethod.genKeyAndCertAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, password, callback);
    }

    @Override
    public void sendRequest5(int apiVersion, @NonNull String keyType, String keyTag, @NonNull MessageCallback callback) {
        requestMethod.saveSignCert(apiVersion, keyType, keyTag, callback);
    }

    @Override
    public void sendRequest5(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, @NonNull MessageCallback callback) {
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest4(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, @NonNull MessageCallback callback) {
        // signPkcs1Async takes apiVersion first, ahead of the credentials.
        requestMethod.signPkcs1Async(apiVersion, appKey, deviceId, secretKey, keyType, keyTag, bytes, callback);
    }

    /**
     * The parameter order here is keyTag then keyType, reversed from the other overloads, and it
     * is passed on in that same order.
     */
    @Override
    public void sendRequest6(int apiVersion, @NonNull String keyTag, @NonNull String keyType, @NonNull String password, @NonNull MessageCallback callback) {
        requestMethod.withHeaders(extraParams).generateKeyPairAsync(apiVersion, appKey, deviceId, secretKey, keyTag, keyType, password, callback);
    }

    @Override
    public void sendRequest4(@NonNull String keyType, @NonNull String keyq, @NonNull byte[] InputData, int padding, int algo, byte[] tag, @NonNull MessageCallback callback) {
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest(int apiVersion, @NonNull String keyTag, @NonNull MessageCallback callback) {
        // checkKeyExistAsync receives keyTag first, then appKey and secretKey, but no deviceId.
        requestMethod.withHeaders(extraParams).checkKeyExistAsync(keyTag, appKey, secretKey, apiVersion, callback);
    }

    @Override
    public boolean verifyWithKey(byte[] bytes, byte[] data, byte[] iv, int padding) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {
        // Runs synchronously; any of the declared exceptions propagates straight to the caller.
        return requestMethod.verifyWithCertificate(bytes, data, iv, padding);
    }

    @Override
    public boolean verifySignature(@NonNull byte[] plainData, @NonNull byte[] signature) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CRLException, CertificateEncodingException {
        // Also synchronous; the result comes from verifyPkcs7Signature rather than through a
        // callback.
        return requestMethod.verifyPkcs7Signature(plainData, signature);
    }

    @Override
    public void sendRequest4(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull String keyPassword, @NonNull MessageCallback callback) {
        requestMethod.importP10Async(apiVersion, appKey, deviceId, secretKey, keyType, keyTag, keyPassword, callback);
    }

    @Override
    public void sendRequest2(int apiVersion, @NonNull String keyType, @NonNull String keyTag, List<SessionInfo> list, @NonNull ListCallback callback) {
        throw sneakyThrow(new Exception("unsupported method."));
    }

    @Override
    public void sendRequest4(int apiVersion, @NonNull String keyType, @NonNull MessageCallback callback) {
        requestMethod.logoutRsaCertAsync(appKey, deviceId, secretKey, apiVersion, keyType, callback);
    }

    @Override
    public void sendRequest2(int apiVersion, @NonNull String keyType, @NonNull String keyTag, @NonNull byte[] bytes, @NonNull String keyPassword, @NonNull String session, @NonNull MessageCallback callback) throws IOException, CertificateParsingException {
        // keyPassword and session are forwarded unchanged after the digest bytes.
        requestMethod.signPkcs7WithDigestAsync(appKey, deviceId, secretKey, apiVersion, keyType, keyTag, bytes, keyPassword, session, callback);
    }

    @Override
    public void sendRequest2(@Size(max = 2048, min = 1024, multiple = 1024) int size, @NonNull String keyType, @NonNull @Size(max = 256, min = 128, multiple = 128) byte[] bytes, @NonNull String signature, @NonNull MessageCallback callback) {
        // Credentialed counterpart of the Base64 verify overload. The bytes hint here is 128 to
        // 256 in steps of 128.
        requestMethod.verifyRemoteAsync(appKey, deviceId, secretKey, size, keyType, bytes, SdkStorageUtils.base64Decode(signature), callback);
    }

    // 在未声明受检异常的方法中抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the cast is unchecked because
        // of erasure, so the original checked exception is thrown unchanged. The RuntimeException
        // return type only lets callers write throw sneakyThrow(...) so the compiler sees the
        // method end there.
        throw (T) thrown;
    }
}
