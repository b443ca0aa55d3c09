/*
 * Records one item's outcome from a batch SM2 co-signing run into the collector's shared map. It
 * sends the complete map once every list entry has a status, or sends the first error.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import quatetix.saas.mobileshield.sdk.business.callback.CodeCallback;

class Sm2CollectorCallback implements CodeCallback {

    final Sm2Collector collector;

    Sm2CollectorCallback(Sm2Collector collector) {
        this.collector = collector;
    }

    @Override
    public void onStatus(int code, String message) {
        collector.results.put(String.valueOf(code), message);
        // Sends when the map has one key per list entry, e.g. the first status plus keys for items
        // 1 and 2. A repeated code overwrites its key and keeps the count short.
        if (!collector.failed[0] && collector.results.size() == collector.dataList.size()) {
            collector.requestMethod.sendMapMessage(collector.results);
        }
    }

    @Override
    public void onFailure(int code, String message) {
        // The flag ensures that only the first item error reaches sendErrorMessage.
        if (!collector.failed[0]) {
            collector.failed[0] = true;
            collector.requestMethod.sendErrorMessage(code, message);
        }
    }
}
