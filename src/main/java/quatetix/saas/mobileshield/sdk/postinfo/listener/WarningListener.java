/*
 * Listener that keeps warning text (onWarning) apart from ordinary messages (onMessage).
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

public interface WarningListener extends TextListener {
	@Override
	void onMessage(String message);

	void onWarning(String warning);
}
