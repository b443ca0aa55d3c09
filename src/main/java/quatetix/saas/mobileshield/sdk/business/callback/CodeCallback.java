/*
 * Receives either an integer status with a message, or a failure code with a message.
 */
package quatetix.saas.mobileshield.sdk.business.callback;

public interface CodeCallback {
    void onStatus(int status, String msg);

    void onFailure(int code, String msg);
}
