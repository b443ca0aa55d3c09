/*
 * Models a witness record with its status, title, time, witness code and a list of bids, each bid
 * holding a title and a code. Every field is private behind a getter and setter pair. @Keep stops
 * the shrinker from removing or renaming this class and the nested class, so mapping by property
 * name still matches the JSON keys.
 */
package cn.valvofen.lib.photo.model;

import android.support.annotation.Keep;

import java.util.List;

/**
 * 见证记录: the JSON the page hands to goWitnessPage.
 */
@Keep
public class WitnessBean {
    /** 记录状态: 已提交, 已保存, 已反馈, or empty for a new record */
    private String recordStatus;
    /**
     * The record time is kept as the text it arrives as and is not parsed into a date.
     */
    private String recordTitle;
    private String recordTime;
    private String witnessTitle;
    private String witnessCode;
    /**
     * Stays null when the JSON has no bid list, so callers must check before iterating.
     */
    private List<BidListBean> bidList;

    public String getRecordStatus() {
        return recordStatus;
    }

    public void setRecordStatus(String recordStatus) {
        this.recordStatus = recordStatus;
    }

    public String getRecordTitle() {
        return recordTitle;
    }

    public void setRecordTitle(String recordTitle) {
        this.recordTitle = recordTitle;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public String getWitnessTitle() {
        return witnessTitle;
    }

    public void setWitnessTitle(String witnessTitle) {
        this.witnessTitle = witnessTitle;
    }

    public String getWitnessCode() {
        return witnessCode;
    }

    public void setWitnessCode(String witnessCode) {
        this.witnessCode = witnessCode;
    }

    public List<BidListBean> getBidList() {
        return bidList;
    }

    public void setBidList(List<BidListBean> bidList) {
        this.bidList = bidList;
    }

    /**
     * 标段
     */
    @Keep
    public static class BidListBean {
        private String bidTitle;
        private String bidCode;

        public String getBidTitle() {
            return bidTitle;
        }

        public void setBidTitle(String bidTitle) {
            this.bidTitle = bidTitle;
        }

        public String getBidCode() {
            return bidCode;
        }

        public void setBidCode(String bidCode) {
            this.bidCode = bidCode;
        }
    }
}
