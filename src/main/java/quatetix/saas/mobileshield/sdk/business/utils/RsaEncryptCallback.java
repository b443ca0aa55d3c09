/*
 * Records one item's outcome from a batch RSA run started by RsaEncryptCollector into the shared
 * map. It posts the whole map once every list entry has a status, and otherwise reports only the
 * first error.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;

class RsaEncryptCallback implements CodeCallback {

    final RsaEncryptCollector collector;

    RsaEncryptCallback(RsaEncryptCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onStatus(int code, String message) {
        collector.results.put(String.valueOf(code), message);
        // Posts when the map has one key per list entry, e.g. the first status plus keys for items
        // 1 and 2 of a 3-entry list. A repeated code overwrites its key, so the count is never
        // reached.
        if (!collector.failed[0] && collector.results.size() == collector.dataList.size()) {
            collector.requestMethod.postMapResult(collector.results);
        }
    }

    @Override
    public void onFailure(int code, String message) {
        // The flag check makes sure only the first item error is posted.
        if (!collector.failed[0]) {
            collector.failed[0] = true;
            collector.requestMethod.postMapError(code, message);
        }
    }
}
