/*
 * Starts a batch RSA PKCS#7 signing run once the first-stage operation reports back. It stores
 * that status in the shared results map, then decodes each later base64 entry of the list and
 * passes it to signPkcs7AndSend with the stored certificate, PIN and algorithm settings. Each item
 * gets an RsaCollectorCallback that writes into the same map and failed flag. The batch ends with
 * one posted map when every entry has a status, or with an error once the flag is set.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import java.util.HashMap;
import java.util.List;
import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;

class RsaCollector implements CodeCallback {

    final RequestMethodRSA requestMethod;
    final HashMap results;
    final List dataList;
    /**
     * A single-element array, so this collector and every per-item callback can set the same flag
     * and read it.
     */
    final boolean[] failed;
    final String userId;
    final String certPath;
    final String pin;
    final int keyLength;
    final String hashAlg;
    final String signAlg;
    final String extraA;
    final String extraB;

    RsaCollector(RequestMethodRSA requestMethod,
                 HashMap results,
                 List dataList,
                 boolean[] failed,
                 String userId,
                 String certPath,
                 String pin,
                 int keyLength,
                 String hashAlg,
                 String signAlg,
                 String extraA,
                 String extraB) {
        this.requestMethod = requestMethod;
        this.results = results;
        this.dataList = dataList;
        this.failed = failed;
        this.userId = userId;
        this.certPath = certPath;
        this.pin = pin;
        this.keyLength = keyLength;
        this.hashAlg = hashAlg;
        this.signAlg = signAlg;
        this.extraA = extraA;
        this.extraB = extraB;
    }

    @Override
    public void onStatus(int code, String status) {
        results.put(String.valueOf(code), status);
        // One entry means there are no items to sign, so the map holding only this status is
        // posted at once. An empty list skips both branches' work and posts nothing.
        if (1 == dataList.size()) {
            results.put(String.valueOf(code), status);
            requestMethod.postMapResult(results);
        } else {
            // Index 0 is never decoded here, so a list of 3 entries sends items 1 and 2.
            for (int i = 1; i < dataList.size(); i++) {
                byte[] data = SdkStorageUtils.base64Decode((String) dataList.get(i));
                if (null == data || data.length == 0) {
                    // Setting the flag keeps the per-item callbacks from posting the final map.
                    // The loop still goes on to send the remaining items.
                    failed[0] = true;
                    requestMethod.postMapError(i, "0X00400000");
                    continue;
                }
                requestMethod.signPkcs7AndSend(i, userId, certPath, pin, keyLength, hashAlg, signAlg, data, extraA, extraB, new RsaCollectorCallback(this));
            }
        }
    }

    @Override
    public void onFailure(int code, String message) {
        failed[0] = true;
        requestMethod.postMapError(code, message);
    }
}
