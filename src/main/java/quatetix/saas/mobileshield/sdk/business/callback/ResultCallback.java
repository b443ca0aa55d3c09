/*
 * Receives a CredentialInfo on the accept path or on the reject path.
 */
package quatetix.saas.mobileshield.sdk.business.callback;

import quatetix.saas.mobileshield.sdk.business.entity.model.CredentialInfo;

public interface ResultCallback {
    //验证成功
    void onAccepted(CredentialInfo info);

    //验证失败
    void onRejected(CredentialInfo info);
}
