/*
 * Listener that signals completion with no payload through onDone, plus onMessage text.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

public interface DoneListener extends TextListener {
	void onDone();

	@Override
	void onMessage(String message);
}
