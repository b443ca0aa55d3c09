/*
 * Holds the session values for the face verification upload requests in static fields, so every
 * request body built afterwards reads the same values. Callers set these values through the static
 * setters before they construct a request subclass. Subclasses in this package copy the values
 * into their own instance fields at construction, so a later setter call does not change a request
 * that is already built. addLiveImageInfo is the only method that changes a stored value itself,
 * by appending to deviceInfo.
 */
package com.webank.facelight.request;

import com.webank.common.log.Logger;
import com.webank.base.net.BaseRequestBody;

/**
 * Has no instance state of its own; the subclasses in this package override toJson and read these
 * statics through the inherited static getters.
 */
public abstract class BaseRequest extends BaseRequestBody {

    /**
     * Every field is static, so one value is shared by all threads and all requests in the
     * process, and nothing synchronizes the reads or writes.
     */
    private static String csrfToken;

    private static String webankAppId;

    private static String orderNo;
    private static String userId;

    private static String deviceInfo;
    private static String version;
    private static String imei;

    /** 身份证姓名 */
    private static String encryptedName;
    /** 证件类型 */
    private static String idType;
    /** 身份证号 */
    private static String encryptedIdNo;
    private static String encryptedAesKey;
    /** 旋转的角度 */
    private static String rotate;

    private static String faceId;
    private static String compareType;
    /** 活体方式: lightDiff(光线) 或 middle(动作) */
    private static String liveMode;

    public static void setLiveMode(String liveMode) {
        BaseRequest.liveMode = liveMode;
    }

    public static String getLiveMode() {
        return liveMode;
    }

    public static void setUserId(String userId) {
        BaseRequest.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setCsrfToken(String csrfToken) {
        BaseRequest.csrfToken = csrfToken;
    }

    public static String getCsrfToken() {
        return csrfToken;
    }

    /**
     * Stored in webankAppId; TuringVerifyRequest sends it under the key webankAppId.
     */
    public static void setAppId(String webankAppId) {
        BaseRequest.webankAppId = webankAppId;
    }

    public static String getAppId() {
        return webankAppId;
    }

    public static void setDeviceInfo(String deviceInfo) {
        BaseRequest.deviceInfo = deviceInfo;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static void setVersion(String version) {
        BaseRequest.version = version;
    }

    public static String getVersion() {
        return version;
    }

    public static void setOrderNo(String orderNo) {
        BaseRequest.orderNo = orderNo;
    }

    public static String getOrderNo() {
        return orderNo;
    }

    public static void setEncryptedName(String encryptedName) {
        BaseRequest.encryptedName = encryptedName;
    }

    public static String getEncryptedName() {
        return encryptedName;
    }

    public static void setIdType(String idType) {
        BaseRequest.idType = idType;
    }

    public static String getIdType() {
        return idType;
    }

    public static void setEncryptedIdNo(String encryptedIdNo) {
        BaseRequest.encryptedIdNo = encryptedIdNo;
    }

    public static String getEncryptedIdNo() {
        return encryptedIdNo;
    }

    public static void setCompareType(String compareType) {
        BaseRequest.compareType = compareType;
    }

    public static String getCompareType() {
        return compareType;
    }

    public static void setEncryptedAesKey(String encryptedAesKey) {
        BaseRequest.encryptedAesKey = encryptedAesKey;
    }

    public static String getEncryptedAesKey() {
        return encryptedAesKey;
    }

    public static void setRotate(String rotate) {
        BaseRequest.rotate = rotate;
    }

    public static String getRotate() {
        return rotate;
    }

    public static void setFaceId(String faceId) {
        BaseRequest.faceId = faceId;
    }

    public static String getFaceId() {
        return faceId;
    }

    public static void setImei(String imei) {
        BaseRequest.imei = imei;
    }

    public static String getImei() {
        return imei;
    }

    /**
     * Appends rawImageInfo to deviceInfo only when deviceInfo does not already contain the text
     * liveImage, and returns deviceInfo either way. The check looks at the stored value, not at
     * rawImageInfo: with deviceInfo "a" and rawImageInfo "b", each call appends again, giving "ab"
     * and then "abb". deviceInfo must be set first, because contains is called on it.
     */
    public static String addLiveImageInfo(String rawImageInfo) {
        if (BaseRequest.deviceInfo.contains("liveImage")){
            Logger.e("Param", "already has liveImage info!No need to add!");
            Logger.debug("Param", "deviceInfo=" + BaseRequest.deviceInfo);
        }else {
                Logger.debug("Param", "before deviceInfo=" + BaseRequest.deviceInfo);
                Logger.debug("Param", "add liveImage info");
                // Changes the shared static, so every request constructed after this call carries
                // the extended value.
                BaseRequest.deviceInfo = BaseRequest.deviceInfo + rawImageInfo;
                Logger.debug("Param", "after deviceInfo=" + BaseRequest.deviceInfo);
        }
       return BaseRequest.deviceInfo;
    }
}
