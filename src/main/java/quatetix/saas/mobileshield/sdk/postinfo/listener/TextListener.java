/*
 * Package-private base with one onMessage text callback, extended by the public listeners in this
 * package.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

interface TextListener {
	void onMessage(String message);
}
