/*
 * Package-private base contract with a single onMessage text callback, extended by
 * MessageListener.
 */
package quatetix.saas.mobileshield.sdk.callbacks;

interface StringListener {
	void onMessage(String message);
}
