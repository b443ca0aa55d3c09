/*
 * Listener that receives a SignListResponse of sign records through onSignList, plus the onMessage
 * text callback from TextListener.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.model.SignListResponse;

public interface SignListListener extends TextListener {
    @Override
    void onMessage(String message);

    void onSignList(SignListResponse signListResponse);
}
