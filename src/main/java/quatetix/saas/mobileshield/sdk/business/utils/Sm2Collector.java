/*
 * Starts a batch SM2 co-signing run once the first-stage operation reports back. Its status is
 * stored in the shared results map, and each later list entry is base64-decoded and checked. Valid
 * entries go to coSign with the stored alias and mode settings. Each sent item gets an
 * Sm2CollectorCallback that adds to the same map and reads the same failed flag. The batch posts
 * one map when complete, and posts an error for every rejected item.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import java.util.HashMap;
import java.util.List;
import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;

class Sm2Collector implements CodeCallback {

    final RequestMethodSM2 requestMethod;
    final HashMap results;
    final List dataList;
    /**
     * A single-element array, so the flag is shared by reference with every per-item callback.
     */
    final boolean[] failed;
    final String keyAlias;
    final String padMode;
    final String hashMode;
    final String signMode;
    final String extra;

    Sm2Collector(RequestMethodSM2 requestMethod,
                 HashMap results,
                 List dataList,
                 boolean[] failed,
                 String keyAlias,
                 String padMode,
                 String hashMode,
                 String signMode,
                 String extra) {
        this.requestMethod = requestMethod;
        this.results = results;
        this.dataList = dataList;
        this.failed = failed;
        this.keyAlias = keyAlias;
        this.padMode = padMode;
        this.hashMode = hashMode;
        this.signMode = signMode;
        this.extra = extra;
    }

    @Override
    public void onStatus(int code, String message) {
        results.put(String.valueOf(code), message);
        // With one entry there is nothing to sign, so the map holding only this status is sent at
        // once.
        if (1 == dataList.size()) {
            results.put(String.valueOf(code), message);
            requestMethod.sendMapMessage(results);
        } else {
            // Index 0 is not decoded. A 3-entry list sends entries 1 and 2.
            for (int i = 1; i < dataList.size(); i++) {
                byte[] data = SdkStorageUtils.base64Decode((String) dataList.get(i));
                if (null == data || data.length == 0) {
                    failed[0] = true;
                    requestMethod.sendErrorMessage(i, "0X00400000");
                    continue;
                }
                // only 32-byte inputs are accepted
                if (data.length != 32) {
                    failed[0] = true;
                    requestMethod.sendErrorMessage(i, "0X00430000");
                    continue;
                }
                // The loop keeps sending later valid items even after the flag is set.
                requestMethod.coSign(i, keyAlias, padMode, hashMode, signMode, extra, data, new Sm2CollectorCallback(this));
            }
        }
    }

    @Override
    public void onFailure(int code, String message) {
        failed[0] = true;
        requestMethod.sendErrorMessage(code, message);
    }
}
