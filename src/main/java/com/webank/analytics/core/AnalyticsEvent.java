/*
 * Holds one analytics record, carried in the events list of an upload request. Session, device and
 * OS fields come from the shared SessionHolder when built through create, while appKey,
 * sdkVersion, sdkName and channel are taken from EventSender and DeviceInfo at construction.
 * Equality and hashing rest only on type, session id and timestamp, so two events sharing those
 * three compare equal in sets or maps even if their other fields differ.
 */
package com.webank.analytics.core;

import java.util.Map;
import java.util.Objects;

public class AnalyticsEvent {
    private String type;//事件类型
    private String sessionId;//会话ID
    private String deviceId;//device唯一标识
    private String osName;//操作系统
    private String timestamp;//事件毫秒时间戳
    private String userId;//用户ID
    private String eventKey;//事件名称
    private String tag;//事件标签
    private String category;//事件类别
    private String label;//事件标签
    private Map<Object, Object> properties;//事件属性
    /**
     * Evaluated whenever any constructor runs, so the key reflects the app id EventSender holds at
     * that moment, not at send time.
     */
    private String appKey = Hasher.hash(EventSender.getAppId(null));//应用标识
    private String sdkVersion = DeviceInfo.getSdkVersion();//	SDK版本号
    private String sdkName = DeviceInfo.getSdkName();//	SDK标识号
    private String channel = DeviceInfo.getChannel();//渠道
    private String trackSuffix; //track事件标记
    private String extra;
    /**
     * Shared by all events and fetched once when the class is first loaded.
     */
    private static SessionHolder sessionHolder = SessionHolder.getInstance();

    public AnalyticsEvent() {
    }

    /**
     * Copies every argument as is; the map is kept by reference, so later changes by the caller
     * show in the event.
     */
    public AnalyticsEvent(String type, String sessionId, String deviceId, String osName, String timestamp, String userId, String eventKey, String tag, String category, String label, Map<Object, Object> properties, String trackSuffix) {
        this.type = type;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.osName = osName;
        this.timestamp = timestamp;
        this.userId = userId;
        this.eventKey = eventKey;
        this.tag = tag;
        this.category = category;
        this.label = label;
        this.properties = properties;
        this.trackSuffix = trackSuffix;
    }
    //创建track时的AnalyticsEvent
    public static AnalyticsEvent create(String category, String label, Map<Object, Object> properties, Boolean succ) {

        // Track events get type "8" when succ is true and "5" otherwise; a null succ throws
        // NullPointerException on unboxing.
        String type = "5";
        if (succ) {
            type = "8";
        }
        // The timestamp is the current time in milliseconds as a decimal string; userId, eventKey
        // and tag stay null and trackSuffix is fixed to "$Track".
        AnalyticsEvent event = new AnalyticsEvent(type, sessionHolder.getSessionId(), sessionHolder.getDeviceId(), sessionHolder.getOsName(), String.valueOf(System.currentTimeMillis()), null, null, null, category, label, properties, "$Track");
        return event;
    }

    /**
     * Prepends "$", e.g. "page" becomes "$page", the same marker used in "$Track".
     */
    private static String prefixKey(String key) {
        return "$" + key;
    }

    public String getTrackSuffix() {
        return trackSuffix;
    }

    public void setTrackSuffix(String trackSuffix) {
        this.trackSuffix = trackSuffix;
    }

    public void setProperties(Map<Object, Object> properties) {
        this.properties = properties;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AnalyticsEvent that = (AnalyticsEvent) obj;
        // Compares only type, sessionId and timestamp; this event's three fields must be non-null
        // (the no-arg constructor leaves them null), while a null on the other side just yields
        // false.
        return type.equals(that.type) &&
                sessionId.equals(that.sessionId) &&
                timestamp.equals(that.timestamp);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int hashCode() {

        // Hashes the same three fields equals uses, so equal events share a hash; Objects.hash
        // accepts nulls.
        return Objects.hash(type, sessionId, timestamp);
    }


    public Map<Object, Object> getProperties() {
        return properties;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsName() {
        return osName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    public String getSdkName() {
        return sdkName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

}
