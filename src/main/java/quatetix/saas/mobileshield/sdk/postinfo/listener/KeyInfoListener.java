/*
 * Listener that receives a KeyInfoResponse through onKeyInfo, plus the onMessage text callback
 * from TextListener.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;

public interface KeyInfoListener extends TextListener {
	@Override
	void onMessage(String message);

	void onKeyInfo(KeyInfoResponse keyInfoResponse);
}
