/*
 * Runs the second step of the RSA PIN-change sequence after the check-PIN request succeeds. It
 * derives a PIN hash from the alias and loads the stored key part with it. If that part is present
 * and valid base64, it sends a change-PIN request and hands the loaded part to RsaSignCallback for
 * the final check.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.request.CertRequestSender;

class RsaKeyCallback implements ObjectCallback {

    final RsaInfoCallback infoCallback;
    /**
     * The alias hash computed in RsaInfoCallback. It is sent as-is in the change-PIN request.
     */
    final String keyText;

    RsaKeyCallback(RsaInfoCallback infoCallback, String keyText) {
        this.infoCallback = infoCallback;
        this.keyText = keyText;
    }

    @Override
    public void onObject(Object envelope) {
        // The key part is loaded using a PIN hash built from the alias, not from the secret.
        String encrypt = this.infoCallback.requestMethod.getPinHash(this.infoCallback.alias, this.infoCallback.userId);
        String signature = this.infoCallback.requestMethod.loadKeyPart(this.infoCallback.userId, encrypt, this.infoCallback.keyLength);
        // An empty string fails before decoding, and a string that does not decode as base64 fails
        // too. Either case posts the fixed error.
        if (!signature.isEmpty() && SdkStorageUtils.base64Decode(signature) != null) {
            // The secret is hashed here for the change-PIN request, while RsaSignCallback derives
            // its own value from the same secret with getPinHash.
            String oldEncrypt = this.infoCallback.requestMethod.hashConcat(this.infoCallback.secret, this.infoCallback.userId);
            new CertRequestSender(this.infoCallback.requestMethod.context).sendRsaChangePin(this.infoCallback.keyLength, this.infoCallback.algorithm, this.infoCallback.signAlg, this.infoCallback.padding, this.infoCallback.userId, this.keyText, oldEncrypt, SdkStorageUtils.getAndroidId(this.infoCallback.requestMethod.context, this.infoCallback.userId), new RsaSignCallback(this, signature));
        } else {
            this.infoCallback.requestMethod.postStringResult(111, "0X00400000");
        }
    }

    @Override
    public void onRecord(SignedEnvelope.EnvelopeBody body) {
        // A server record ends the sequence with its message as a 111 result.
        this.infoCallback.requestMethod.postStringResult(111, body.message);
    }
}
