/*
 * Immutable event posted on EventBus when a bottom tab is tapped. HomeActivity fills eventId with
 * the WebViewFragment creation time and tabType with MSG.
 */
package com.gardevik.appproduct.model;

/**
 * 底部标签点击事件: eventId为标签内H5页面的事件标识, AppTabJSMethod按它回调页面
 */
public class TabClickEvent {
    private final long eventId;
    private final TabType tabType;

    public TabClickEvent(long eventId, TabType tabType) {
        this.eventId = eventId;
        this.tabType = tabType;
    }

    public long getEventId() {
        return eventId;
    }

    public TabType getTabType() {
        return tabType;
    }

    @Override
    public String toString() {
        return "TabClickEvent{eventId=" + eventId + ", tabType=" + tabType + "}";
    }
}
