/*
 * Callback contract extending ServiceCallback that receives a CertData result through
 * onHandleResult and a CommandMessage result through onFrameResult.
 */
package quatetix.saas.mobileshield.sdk.callbacks;

import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.request.model.CertData;

public interface HandleListener extends ServiceCallback {
	void onHandleResult(CertData certData);

	void onFrameResult(CommandMessage resultMessage);
}
