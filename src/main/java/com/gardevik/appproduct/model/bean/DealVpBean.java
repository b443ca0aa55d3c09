/*
 * Immutable event carrying the index of the trade-info page to re-measure.
 */
package com.gardevik.appproduct.model.bean;

/**
 * 交易信息页签重新测量事件
 */
public class DealVpBean {
    private final int index;

    public DealVpBean(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
