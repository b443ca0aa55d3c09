/*
 * Implements the provider contract for SM2 on one RequestMethodSM2, with the same construction and
 * stored credentials as the RSA provider. No method forwards its mode argument, and
 * verifySignature also drops version, so results do not depend on the mode a caller passes. Check
 * values given as text are Base64-decoded before delegation. extraParams is attached only in
 * fetchConfig and checkSignature, through setExtraParams.
 */
package quatetix.saas.mobileshield.sdk.business.crypto;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.network.BusinessException;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodSM2;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;

public class Sm2CryptoProvider extends CryptoProvider {
    private final RequestMethodSM2 sm2Request;
    private final String appId;
    private final String appSecret;
    private final String deviceToken;
    /**
     * Null when built through the three-argument constructor, which chains with null.
     */
    private Map<String, String> extraParams = null;

    public Sm2CryptoProvider(@NonNull Context context, @NonNull String dataId, @NonNull String data) {
        this(context, dataId, data, null);
    }

    public Sm2CryptoProvider(@NonNull Context context, @NonNull String dataId, @NonNull String data, Map<String, String> extraParams) {
        sm2Request = new RequestMethodSM2(context);
        appId = dataId;
        appSecret = data;
        // Takes the package-name-based value, as in the RSA provider.
        deviceToken = SdkStorageUtils.getPackageNameOrDefault(context);
        this.extraParams = extraParams;
    }


    @Override
    public String fetchConfig(int mode, @NonNull String oldPwd) throws BusinessException {
        // Sends only oldPwd, appId and appSecret, with no mode and no deviceToken.
        return sm2Request.setExtraParams(extraParams).fetchPinData(oldPwd, appId, appSecret);
    }

    @Override
    public String signRequest(int mode, @NonNull String dataId, @NonNull String pin, @Nullable String attribute) throws BusinessException {
        // The base class names this parameter data; here it is pin and is passed last, after
        // dataId.
        return sm2Request.requestSignature(appId, deviceToken, appSecret, attribute, dataId, pin);
    }

    @Override
    public String signRequestExtended(int mode, @NonNull String dataId, @NonNull String oldPwd, @NonNull String newData, @NonNull String extension) throws BusinessException {
        // newData comes before dataId, oldPwd and extension, the same order as in the RSA
        // provider.
        return sm2Request.requestCertificate(appId, deviceToken, appSecret, newData, dataId, oldPwd, extension);
    }

    @Override
    public String encryptRequest(int mode, @NonNull String dataId, @NonNull String pin, @NonNull byte[] data) throws BusinessException {
        return sm2Request.signDigest(appId, deviceToken, appSecret, dataId, pin, data);
    }

    @Override
    public boolean verifyRequest(int mode, @NonNull String dataId, @NonNull String attribute) throws BusinessException {
        // Returns the result of signAndUpload with the credentials, dataId and attribute.
        return sm2Request.signAndUpload(appId, deviceToken, appSecret, dataId, attribute);
    }

    @Override
    public boolean verifyBytes(int mode, @NonNull String dataId, @NonNull byte[] data, @NonNull String newCheckValue) throws BusinessException {
        // Sends no app credentials; the check value is decoded first.
        return sm2Request.verifyStoredSignature(dataId, data, SdkStorageUtils.base64Decode(newCheckValue));
    }

    @Override
    public boolean verifySignature(byte[] rawData, byte[] signedDigest, byte[] appId, int version) throws SdkException {
        // A static call, so the instance, its credentials and version play no part; the byte-array
        // appId shadows the field.
        return RequestMethodSM2.verifyCertSignature(rawData, signedDigest, appId);
    }

    @Override
    public byte[] transformData(int mode, @NonNull String dataId, byte[] data) throws BusinessException {
        // Uses only dataId and the bytes, with no credentials.
        return sm2Request.encryptWithStoredKey(dataId, data);
    }

    @Override
    public String loadRecord(int mode, @NonNull String dataId) throws BusinessException {
        return sm2Request.readStoredValue(dataId);
    }

    @Override
    public boolean checkSignature(int mode, @NonNull String dataId, @NonNull String rawData, @NonNull String encodedSignature) throws BusinessException {
        // The second call that attaches extraParams.
        return sm2Request.setExtraParams(extraParams).verifySignature(appId, deviceToken, appSecret, dataId, rawData, encodedSignature);
    }

    @Override
    public boolean checkBytes(int mode, @NonNull String dataId, @NonNull byte[] rawData, @NonNull String checkValue) throws BusinessException {
        // Decodes the check value and then sends it with the credentials.
        return sm2Request.uploadSignature(appId, deviceToken, appSecret, dataId, rawData, SdkStorageUtils.base64Decode(checkValue));
    }

    @Override
    public byte[] deriveBytes(int mode, @NonNull String dataId, @NonNull String oldPwd, @NonNull byte[] data) throws BusinessException {
        // Sends the credentials, dataId, oldPwd and the bytes, with no mode.
        return sm2Request.decryptAndFetch(appId, deviceToken, appSecret, dataId, oldPwd, data);
    }
}
