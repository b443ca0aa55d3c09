/*
 * Drives a batch RSA operation after the first-stage status arrives. That status goes into the
 * shared results map, and each later list entry is base64-decoded, checked for emptiness and for
 * size against the key length, then passed to signAndSendRsa. Each sent item gets an
 * RsaEncryptCallback sharing this map and the failed flag. A rejected item posts an error with its
 * list index and sets the flag, so the final map is never posted for that batch.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import java.util.HashMap;
import java.util.List;
import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;

class RsaEncryptCollector implements CodeCallback {

    final RequestMethodRSA requestMethod;
    final List dataList;
    final HashMap results;
    /**
     * Shared single-element flag. Any of this collector's checks, or any item callback, can set it
     * to block the final result.
     */
    final boolean[] failed;
    final int keyBits;
    final String padMode;
    final String hashMode;
    final String keyName;
    final String userInfo;
    final String extra;

    RsaEncryptCollector(RequestMethodRSA requestMethod,
                        List dataList,
                        HashMap results,
                        boolean[] failed,
                        int keyBits,
                        String padMode,
                        String hashMode,
                        String keyName,
                        String userInfo,
                        String extra) {
        this.requestMethod = requestMethod;
        this.dataList = dataList;
        this.results = results;
        this.failed = failed;
        this.keyBits = keyBits;
        this.padMode = padMode;
        this.hashMode = hashMode;
        this.keyName = keyName;
        this.userInfo = userInfo;
        this.extra = extra;
    }

    @Override
    public void onStatus(int code, String message) {
        // A one-entry list holds nothing to send, so the map with just this status is posted
        // directly.
        if (1 == dataList.size()) {
            results.put(String.valueOf(code), message);
            requestMethod.postMapResult(results);
        } else {
            results.put(String.valueOf(code), message);
            // Entry 0 is skipped, so a 3-entry list sends items 1 and 2.
            for (int i = 1; i < dataList.size(); i++) {
                byte[] data = SdkStorageUtils.base64Decode((String) dataList.get(i));
                if (null == data || data.length == 0) {
                    failed[0] = true;
                    requestMethod.postMapError(i, "0X00400000");
                    continue;
                }
                // PKCS#1 v1.5 padding takes 11 bytes of the key length
                if (data.length > (keyBits >> 3) - 11) {
                    failed[0] = true;
                    requestMethod.postMapError(i, "0X00430000");
                    continue;
                }
                // The loop keeps sending the valid items even after an earlier one set the flag.
                requestMethod.signAndSendRsa(i, keyBits, padMode, hashMode, keyName, userInfo, extra, data, new RsaEncryptCallback(this));
            }
        }
    }

    @Override
    public void onFailure(int code, String message) {
        failed[0] = true;
        requestMethod.postMapError(code, message);
    }
}
