/*
 * Finishes the RSA PIN-change sequence once the change-PIN request succeeds. It derives a PIN hash
 * from the secret and passes it to checkCertificate along with the key part loaded in
 * RsaKeyCallback, the device id and the key length. The result is posted as 110 with an empty
 * string on success, or 111 with a fixed code otherwise.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;

class RsaSignCallback implements ObjectCallback {

    final RsaKeyCallback keyCallback;
    /**
     * The base64 key part that RsaKeyCallback loaded with the alias-based hash.
     */
    final String keyText;

    RsaSignCallback(RsaKeyCallback keyCallback, String keyText) {
        this.keyCallback = keyCallback;
        this.keyText = keyText;
    }

    @Override
    public void onObject(Object envelope) {
        // The secret, not the alias, is hashed here, so the check runs against the PIN hash
        // derived from the secret.
        String encrypt = this.keyCallback.infoCallback.requestMethod.getPinHash(this.keyCallback.infoCallback.secret, this.keyCallback.infoCallback.userId);
        boolean success;
        // The device id is looked up again here rather than reused from the earlier steps.
        if (this.keyCallback.infoCallback.requestMethod.checkCertificate(
                this.keyCallback.infoCallback.userId,
                encrypt,
                this.keyText,
                SdkStorageUtils.getAndroidId(this.keyCallback.infoCallback.requestMethod.context,
                        this.keyCallback.infoCallback.userId),
                this.keyCallback.infoCallback.keyLength)) {
            success = true;
        } else {
            success = false;
        }

        if (success) {
            // 110 appears only on this success path. Every other outcome in the sequence posts
            // 111.
            this.keyCallback.infoCallback.requestMethod.postStringResult(110, "");
        } else {
            this.keyCallback.infoCallback.requestMethod.postStringResult(111, "0X00300000");
        }
    }

    @Override
    public void onRecord(SignedEnvelope.EnvelopeBody body) {
        this.keyCallback.infoCallback.requestMethod.postStringResult(111,
                body.message);
    }
}
