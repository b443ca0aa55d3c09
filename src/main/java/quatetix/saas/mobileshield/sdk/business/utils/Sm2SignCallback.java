/*
 * Finishes the SM2 PIN-change sequence after the change-PIN request succeeds. It derives a key
 * from the secret and calls checkCertificate with it, the value read in Sm2KeyCallback and the
 * device id. The outcome is sent as 100 with an empty string on success, or 101 with a fixed code.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;

class Sm2SignCallback implements ObjectCallback {

    final Sm2KeyCallback keyCallback;
    /**
     * The base64 value that Sm2KeyCallback read with the key derived from the source id.
     */
    final String keyText;

    Sm2SignCallback(Sm2KeyCallback keyCallback, String keyText) {
        this.keyCallback = keyCallback;
        this.keyText = keyText;
    }

    @Override
    public void onObject(Object envelope) {
        // This key comes from the secret, so the check runs against the secret, not the source id.
        String aesKey = this.keyCallback.infoCallback.requestMethod.encryptUserData(this.keyCallback.infoCallback.secret, this.keyCallback.infoCallback.userId);
        boolean success;
        // Unlike the RSA version, no key length is passed to this check.
        if (this.keyCallback.infoCallback.requestMethod.checkCertificate(
                this.keyCallback.infoCallback.userId,
                aesKey,
                this.keyText,
                SdkStorageUtils.getAndroidId(this.keyCallback.infoCallback.requestMethod.context,
                        this.keyCallback.infoCallback.userId))) {
            success = true;
        } else {
            success = false;
        }

        if (success) {
            // 100 is sent only here. Every other outcome in the SM2 sequence sends 101.
            this.keyCallback.infoCallback.requestMethod.sendStringMessage(100, "");
        } else {
            this.keyCallback.infoCallback.requestMethod.sendStringMessage(101, "0X00300000");
        }
    }

    @Override
    public void onRecord(SignedEnvelope.EnvelopeBody body) {
        this.keyCallback.infoCallback.requestMethod.sendStringMessage(101, body.message);
    }
}
