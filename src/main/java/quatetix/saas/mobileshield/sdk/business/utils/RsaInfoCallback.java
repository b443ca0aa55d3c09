/*
 * Handles the key-info reply that opens an RSA PIN-change sequence. When the returned key value
 * equals the expected id and RSA key files of the given length exist for the user, it hashes the
 * alias with the user id and sends a check-PIN request. The same hash is passed on to
 * RsaKeyCallback, which continues with the change-PIN step. Every failure or message path posts
 * code 111 with a string.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.postinfo.listener.KeyInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;

class RsaInfoCallback implements KeyInfoListener {

    final RequestMethodRSA requestMethod;
    /**
     * Compared for equality against the key value returned in the key-info response.
     */
    final String expectedId;
    final String userId;
    final int keyLength;
    final String alias;
    final String algorithm;
    final String signAlg;
    final String padding;
    /**
     * Not used here. It is read later in the sequence by RsaKeyCallback and RsaSignCallback.
     */
    final String secret;

    RsaInfoCallback(RequestMethodRSA requestMethod,
                    String expectedId,
                    String userId,
                    int keyLength,
                    String alias,
                    String algorithm,
                    String signAlg,
                    String padding,
                    String secret) {
        this.requestMethod = requestMethod;
        this.expectedId = expectedId;
        this.userId = userId;
        this.keyLength = keyLength;
        this.alias = alias;
        this.algorithm = algorithm;
        this.signAlg = signAlg;
        this.padding = padding;
        this.secret = secret;
    }

    @Override
    public void onMessage(String s) {
        // The listener's message is forwarded unchanged as a 111 result.
        this.requestMethod.postStringResult(111, s);
    }

    @Override
    public void onKeyInfo(KeyInfoResponse keyInfoResponse) {
        if (this.expectedId.equals(keyInfoResponse.info.keyValue)) {
            // Checks the key files on the device for this user, algorithm name and key length
            // before any request is sent.
            if (SdkStorageUtils.hasKeyFiles(this.requestMethod.context, this.userId, "RSA", this.keyLength)) {
                // This hash goes both into the check-PIN request and into RsaKeyCallback, where it
                // is sent again with the change-PIN request.
                String signature = this.requestMethod.hashConcat(this.alias, this.userId);
                new CertRequestSender(this.requestMethod.context).sendRsaCheckPin(this.keyLength, this.algorithm, this.signAlg, this.padding, this.userId, signature, SdkStorageUtils.getAndroidId(this.requestMethod.context, this.userId), new RsaKeyCallback(this, signature));
            } else {
                this.requestMethod.postStringResult(111, "0X00320000");
            }
        } else {
            // An id mismatch is reported before any storage or network work.
            this.requestMethod.postStringResult(111, "0X00330000");
        }
    }
}
