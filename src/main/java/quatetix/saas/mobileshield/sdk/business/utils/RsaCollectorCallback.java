/*
 * Records one item's outcome from a batch RSA signing run into the collector's shared map and
 * flag. It posts the whole map once it is complete, or posts the first error.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;

class RsaCollectorCallback implements CodeCallback {

    final RsaCollector collector;

    RsaCollectorCallback(RsaCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onStatus(int code, String status) {
        collector.results.put(String.valueOf(code), status);
        // Posts when the map holds one key per list entry. For 3 entries, that is the first status
        // plus two item codes. A repeated code overwrites its key, so the count stays short.
        if (!collector.failed[0] && collector.results.size() == collector.dataList.size()) {
            collector.requestMethod.postMapResult(collector.results);
        }
    }

    @Override
    public void onFailure(int code, String message) {
        // Only the first callback error is posted. Later errors are dropped once the flag is set.
        if (!collector.failed[0]) {
            collector.failed[0] = true;
            collector.requestMethod.postMapError(code, message);
        }
    }
}
