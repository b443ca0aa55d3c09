/*
 * Delivers a string message on one of two channels: notice or error.
 */
package quatetix.saas.mobileshield.sdk.business.callback;

public interface MessageCallback {
    void onNotice(String msg);

    void onError(String msg);
}
