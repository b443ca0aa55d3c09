/*
 * Listener that receives a CertInfoResponse through onAppInfo, alongside the onMessage text
 * callback inherited from TextListener.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.model.CertInfoResponse;

public interface AppInfoListener extends TextListener {
	@Override
	void onMessage(String message);

	void onAppInfo(CertInfoResponse appInfo);
}
