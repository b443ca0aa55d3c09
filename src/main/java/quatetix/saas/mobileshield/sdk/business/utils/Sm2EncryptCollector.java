/*
 * Drives a batch SM2 co-signing run that uses extra certificate arguments, after the first-stage
 * status arrives. The status is stored in the shared map, and each later list entry is
 * base64-decoded. Any non-empty result goes to coSignWithCertificate along with the two extra
 * strings. Each sent item gets an Sm2EncryptCallback sharing this map and the failed flag. Unlike
 * Sm2Collector, no length check is applied before sending.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import java.util.HashMap;
import java.util.List;
import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;

class Sm2EncryptCollector implements CodeCallback {

    final RequestMethodSM2 requestMethod;
    final HashMap results;
    final List dataList;
    /**
     * Shared single-element flag. Once any step sets it, the final map is no longer sent.
     */
    final boolean[] failed;
    final String keyAlias;
    final String padMode;
    final String hashMode;
    final String signMode;
    final String extra;
    final String extraB;
    final String extraC;

    Sm2EncryptCollector(RequestMethodSM2 requestMethod,
                        HashMap results,
                        List dataList,
                        boolean[] failed,
                        String keyAlias,
                        String padMode,
                        String hashMode,
                        String signMode,
                        String extra,
                        String extraB,
                        String extraC) {
        this.requestMethod = requestMethod;
        this.results = results;
        this.dataList = dataList;
        this.failed = failed;
        this.keyAlias = keyAlias;
        this.padMode = padMode;
        this.hashMode = hashMode;
        this.signMode = signMode;
        this.extra = extra;
        this.extraB = extraB;
        this.extraC = extraC;
    }

    @Override
    public void onStatus(int code, String message) {
        results.put(String.valueOf(code), message);
        // A one-entry list has no items, so the map holding only this status is sent directly.
        if (1 == dataList.size()) {
            results.put(String.valueOf(code), message);
            requestMethod.sendMapMessage(results);
        } else {
            // Entry 0 is never decoded, so a 3-entry list sends items 1 and 2.
            for (int i = 1; i < dataList.size(); i++) {
                byte[] data = SdkStorageUtils.base64Decode((String) dataList.get(i));
                // Each empty or undecodable item sends its own error with its index, and the loop
                // moves on.
                if (null == data || data.length == 0) {
                    failed[0] = true;
                    requestMethod.sendErrorMessage(i, "0X00400000");
                    continue;
                }
                requestMethod.coSignWithCertificate(i, keyAlias, padMode, hashMode, signMode, extra, data, extraB, extraC, new Sm2EncryptCallback(this));
            }
        }
    }

    @Override
    public void onFailure(int code, String message) {
        failed[0] = true;
        requestMethod.sendErrorMessage(code, message);
    }
}
