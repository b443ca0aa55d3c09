/*
 * Checked exception whose only data is the message passed to Exception.
 */
package quatetix.saas.mobileshield.sdk;

/**
 * SDK 参数或算法错误
 */
public class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }
}
