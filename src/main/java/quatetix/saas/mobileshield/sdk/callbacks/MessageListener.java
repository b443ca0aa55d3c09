/*
 * Public listener that adds onError for error text to the onMessage text callback from
 * StringListener.
 */
package quatetix.saas.mobileshield.sdk.callbacks;

public interface MessageListener extends StringListener {
	@Override
	void onMessage(String message);

	void onError(String error);
}
