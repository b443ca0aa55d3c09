/*
 * Listener that receives a CertResponse through onCertInfo, plus the onMessage text callback from
 * TextListener.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.model.CertResponse;

public interface CertListener extends TextListener {
	@Override
	void onMessage(String message);

	void onCertInfo(CertResponse certResponse);
}
