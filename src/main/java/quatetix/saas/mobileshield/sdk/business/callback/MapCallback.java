/*
 * Receives either a string-to-string HashMap result, or a code with a message.
 */
package quatetix.saas.mobileshield.sdk.business.callback;

import java.util.HashMap;

public interface MapCallback {
    void onMapResult(HashMap<String, String> map);

    void onCodeMessage(int code, String msg);
}
