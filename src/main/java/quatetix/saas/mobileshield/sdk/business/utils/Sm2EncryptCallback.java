/*
 * Records one item's outcome from a batch SM2 certificate co-signing run into
 * Sm2EncryptCollector's shared map. It sends the full map once every list entry is answered, or
 * sends only the first error.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;

class Sm2EncryptCallback implements CodeCallback {

    final Sm2EncryptCollector collector;

    Sm2EncryptCallback(Sm2EncryptCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onStatus(int code, String message) {
        collector.results.put(String.valueOf(code), message);
        // The map is complete when its size equals the list size, e.g. the first status plus two
        // item codes for 3 entries. A repeated code overwrites its key, so completion is never
        // reached.
        if (!collector.failed[0] && collector.results.size() == collector.dataList.size()) {
            collector.requestMethod.sendMapMessage(collector.results);
        }
    }

    @Override
    public void onFailure(int code, String message) {
        // Later errors are dropped once the flag has been set.
        if (!collector.failed[0]) {
            collector.failed[0] = true;
            collector.requestMethod.sendErrorMessage(code, message);
        }
    }
}
