/*
 * Holds the list of bid records stored on the chain for one file hash.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import java.util.List;

/**
 * 一个文件 hash 在链上的记录
 */
@Keep
public class ChainEntry {
    private List<BSBidInfo> bidInfos;

    public List<BSBidInfo> getBidInfos() {
        return bidInfos;
    }

    public void setBidInfos(List<BSBidInfo> bidInfos) {
        this.bidInfos = bidInfos;
    }

    @Override
    public String toString() {
        // Logs only the number of records, or null when the list was never set.
        return "ChainEntry{bidInfos=" + (bidInfos == null ? null : bidInfos.size()) + '}';
    }
}
