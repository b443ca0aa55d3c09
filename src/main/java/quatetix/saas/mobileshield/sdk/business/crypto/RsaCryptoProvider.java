/*
 * Implements the provider contract for RSA by handing every abstract operation to one
 * RequestMethodRSA built from the context. Credentials fixed at construction are appId, appSecret
 * and a deviceToken from the package name. They are added to most calls, though not to
 * verifyBytes, verifySignature, transformData or loadRecord. Every mode argument is forwarded
 * unchanged. Text check values are Base64-decoded before the request object sees them, and
 * extraParams is attached only in fetchConfig and checkSignature.
 */
package quatetix.saas.mobileshield.sdk.business.crypto;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodRSA;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;

public class RsaCryptoProvider extends CryptoProvider {
    /**
     * Created once per provider and shared by every override.
     */
    private final RequestMethodRSA rsaRequest;
    private final String appId;
    private final String appSecret;
    /**
     * Holds the value from getPackageNameOrDefault, not the Android ID that getToken returns.
     */
    private final String deviceToken;
    /**
     * Stays null when the three-argument constructor chains here; otherwise the caller's map
     * reference is stored as given.
     */
    private Map<String, String> extraParams = null;

    public RsaCryptoProvider(@NonNull Context context, @NonNull String dataId, @NonNull String data) {
        this(context, dataId, data, null);
    }

    public RsaCryptoProvider(@NonNull Context context, @NonNull String dataId, @NonNull String data, Map<String, String> extraParams) {
        rsaRequest = new RequestMethodRSA(context);
        // dataId becomes appId and data becomes appSecret for all later requests.
        appId = dataId;
        appSecret = data;
        deviceToken = SdkStorageUtils.getPackageNameOrDefault(context);
        this.extraParams = extraParams;
    }

    @Override
    public String fetchConfig(int mode, @NonNull String oldPwd) throws BusinessException {
        // The caller's string goes first and mode goes last, unlike the credential-first order of
        // most calls here.
        return rsaRequest.withHeaders(extraParams).getCheckedKey(oldPwd, appId, appSecret, mode);
    }

    @Override
    public String signRequest(int mode, @NonNull String dataId, @NonNull String data, @Nullable String attribute) throws BusinessException {
        // Order matters: the credentials come first, then mode, then attribute, and only after
        // that dataId and data.
        return rsaRequest.requestCertificate(appId, deviceToken, appSecret, mode, attribute, dataId, data);
    }

    @Override
    public String signRequestExtended(int mode, @NonNull String dataId, @NonNull String oldPwd, @NonNull String newData, @NonNull String extension) throws BusinessException {
        // newData comes before dataId, oldPwd and extension.
        return rsaRequest.requestCsr(appId, deviceToken, appSecret, mode, newData, dataId, oldPwd, extension);
    }

    @Override
    public String encryptRequest(int mode, @NonNull String dataId, @NonNull String pin, @NonNull byte[] data) throws BusinessException {
        return rsaRequest.signPkcs1Data(appId, deviceToken, appSecret, mode, dataId, pin, data);
    }

    @Override
    public boolean verifyRequest(int mode, @NonNull String dataId, @NonNull String attribute) throws BusinessException {
        return rsaRequest.checkPinOnly(appId, deviceToken, appSecret, mode, dataId, attribute);
    }

    @Override
    public boolean verifyBytes(int mode, @NonNull String dataId, @NonNull byte[] data, @NonNull String newCheckValue) throws BusinessException {
        // Sends only mode, dataId and the bytes, with no app credentials; the check value is
        // decoded first.
        return rsaRequest.verifySignature(mode, dataId, data, SdkStorageUtils.base64Decode(newCheckValue));
    }

    @Override
    public boolean verifySignature(byte[] rawData, byte[] signedDigest, byte[] appId, int version) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {
        // The byte-array parameter appId shadows the appId field, and version is forwarded.
        return rsaRequest.verifyWithCertificate(rawData, signedDigest, appId, version);
    }

    @Override
    public byte[] transformData(int mode, @NonNull String dataId, byte[] data) throws BusinessException {
        return rsaRequest.signRsaData(mode, dataId, data);
    }

    @Override
    public String loadRecord(int mode, @NonNull String dataId) throws BusinessException {
        return rsaRequest.getKeyByLength(mode, dataId);
    }

    @Override
    public boolean checkSignature(int mode, @NonNull String dataId, @NonNull String rawData, @NonNull String encodedSignature) throws BusinessException {
        // This is the second call here that attaches extraParams, through withHeaders.
        return rsaRequest.withHeaders(extraParams).registerKeyPair(mode, appId, deviceToken, appSecret, dataId, rawData, encodedSignature);
    }

    @Override
    public boolean checkBytes(int mode, @NonNull String dataId, @NonNull byte[] rawData, @NonNull String checkValue) throws BusinessException {
        // The check value is Base64-decoded before the credentialed call.
        return rsaRequest.verifyRsaDataOnly(appId, deviceToken, appSecret, mode, dataId, rawData, SdkStorageUtils.base64Decode(checkValue));
    }

    @Override
    public byte[] deriveBytes(int mode, @NonNull String dataId, @NonNull String oldPwd, @NonNull byte[] data) throws BusinessException {
        // mode leads here, ahead of the credentials, unlike the credential-first calls above.
        return rsaRequest.decryptRsaData(mode, appId, deviceToken, appSecret, dataId, oldPwd, data);
    }
}
