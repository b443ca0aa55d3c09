/*
 * Runs the second step of the SM2 PIN-change sequence after the check-PIN request succeeds. It
 * derives a key from the source id and user id, and reads a stored value with it. If that value is
 * non-empty and decodes as base64, it sends a change-PIN request and passes the value to
 * Sm2SignCallback.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;

class Sm2KeyCallback implements ObjectCallback {

    final Sm2InfoCallback infoCallback;
    /**
     * The source-id hash from Sm2InfoCallback. It is sent as-is in the change-PIN request.
     */
    final String keyText;

    Sm2KeyCallback(Sm2InfoCallback infoCallback, String keyText) {
        this.infoCallback = infoCallback;
        this.keyText = keyText;
    }

    @Override
    public void onObject(Object envelope) {
        // The source id, not the secret, is used here, so the stored value is read with the key
        // derived from it.
        String aesKey = this.infoCallback.requestMethod.encryptUserData(this.infoCallback.sourceId, this.infoCallback.userId);
        String signature = this.infoCallback.requestMethod.getDenRandom(this.infoCallback.userId, aesKey);
        // An empty string fails before decoding, and a string that does not decode as base64 fails
        // too.
        if (!signature.isEmpty() && SdkStorageUtils.base64Decode(signature) != null) {
            // The secret is hashed with hashPair here, while Sm2SignCallback derives its value
            // from the secret with encryptUserData.
            String oldAesKey = this.infoCallback.requestMethod.hashPair(this.infoCallback.secret, this.infoCallback.userId);
            new CertRequestSender(this.infoCallback.requestMethod.context).sendSm2ChangePin(this.infoCallback.algorithm, this.infoCallback.padding, this.infoCallback.mode, this.infoCallback.userId, this.keyText, oldAesKey, SdkStorageUtils.getAndroidId(this.infoCallback.requestMethod.context, this.infoCallback.userId), new Sm2SignCallback(this, signature));
        } else {
            this.infoCallback.requestMethod.sendStringMessage(101, "0X00400000");
        }
    }

    @Override
    public void onRecord(SignedEnvelope.EnvelopeBody body) {
        // A server record ends the sequence with its message as a 101 result.
        this.infoCallback.requestMethod.sendStringMessage(101, body.message);
    }
}
