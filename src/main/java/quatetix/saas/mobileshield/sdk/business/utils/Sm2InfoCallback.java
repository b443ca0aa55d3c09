/*
 * Handles the key-info reply that opens an SM2 PIN-change sequence. When the returned key value
 * equals the expected id and 256-bit SM2 key files exist for the user, it hashes the source id
 * with the user id and sends a check-PIN request. Sm2KeyCallback receives the same hash to
 * continue with the change-PIN step. Failure and message paths send code 101.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.postinfo.listener.KeyInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;

class Sm2InfoCallback implements KeyInfoListener {

    final RequestMethodSM2 requestMethod;
    final String expectedId;
    final String userId;
    final String sourceId;
    final String algorithm;
    final String padding;
    final String mode;
    /**
     * Not used here. Sm2KeyCallback and Sm2SignCallback read it in the later steps.
     */
    final String secret;

    Sm2InfoCallback(RequestMethodSM2 requestMethod,
                    String expectedId,
                    String userId,
                    String sourceId,
                    String algorithm,
                    String padding,
                    String mode,
                    String secret) {
        this.requestMethod = requestMethod;
        this.expectedId = expectedId;
        this.userId = userId;
        this.sourceId = sourceId;
        this.algorithm = algorithm;
        this.padding = padding;
        this.mode = mode;
        this.secret = secret;
    }

    @Override
    public void onMessage(String s) {
        // The listener's message is passed through unchanged as a 101 result.
        this.requestMethod.sendStringMessage(101, s);
    }

    @Override
    public void onKeyInfo(KeyInfoResponse keyInfoResponse) {
        if (this.expectedId.equals(keyInfoResponse.info.keyValue)) {
            // The algorithm name and the 256-bit length are fixed here, unlike the RSA path, which
            // takes its length from a field.
            if (SdkStorageUtils.hasKeyFiles(this.requestMethod.context, this.userId, "SM2", 256)) {
                // This hash goes into the check-PIN request and is kept as keyText in
                // Sm2KeyCallback for the change-PIN request.
                String signature = this.requestMethod.hashPair(this.sourceId, this.userId);
                new CertRequestSender(this.requestMethod.context).sendSm2CheckPin(this.algorithm, this.padding, this.mode, this.userId, signature, SdkStorageUtils.getAndroidId(this.requestMethod.context, this.userId), new Sm2KeyCallback(this, signature));
            } else {
                this.requestMethod.sendStringMessage(101, "0X00320000");
            }
        } else {
            // An id mismatch is reported before any storage or network work.
            this.requestMethod.sendStringMessage(101, "0X00330000");
        }
    }
}
