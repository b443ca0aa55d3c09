/*
 * Keeps the session-wide OCR parameters in static fields with plain getters and setters, and is
 * the base class of each request body here except ProtocolRequest. Subclasses read these statics
 * in their field initialisers, so a value set now is copied into each request constructed
 * afterwards, while a request already built keeps the old value. Because the fields are static,
 * one setter call affects every request type at once and lasts as long as the class stays loaded.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseRequestBody;

/**
 * Extends BaseRequestBody; each subclass shown overrides toJson to produce the body it sends.
 */
public abstract class OcrConfig extends BaseRequestBody {

    /**
     * There is no instance state: every field below is static and stays null until its setter
     * runs.
     */
    private static String apiVersion;

    private static String sessionKey;

    private static String appId;

    /**
     * Read by every upload request and by OrderRequest, so it has to be set before any of them is
     * created.
     */
    private static String orderNo;

    private static String deviceToken;

    private static String userId;

    private static String channel;

    /**
     * Copied by the driver's licence, V2 identity card, OcrRecognizeRequest and V2 vehicle licence
     * requests; IdCardRequest and VehicleLicenseRequest don't read it.
     */
    private static String ocrId;

    private static String cardType;

    /**
     * Unlike the other statics, deviceInfo is not read in a field initialiser; each upload method
     * copies it into its request right after construction.
     */
    private static String deviceInfo;

    /**
     * Read by both vehicle licence requests into their own vehicleLicenseSide field.
     */
    private static String vehicleLicenseSide;

    private static String signature;

    private static String bizKey;

    public static void setSessionKey(String sessionKey) {
        OcrConfig.sessionKey = sessionKey;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setChannel(String channel) {
        OcrConfig.channel = channel;
    }

    public static String getVehicleLicenseSide() {
        return vehicleLicenseSide;
    }

    public static void setUserId(String userId) {
        OcrConfig.userId = userId;
    }

    public static String getSignature() {
        return signature;
    }

    public static void setVehicleLicenseSide(String vehicleLicenseSide) {
        OcrConfig.vehicleLicenseSide = vehicleLicenseSide;
    }

    public static String getBizKey() {
        return bizKey;
    }

    public static void setSignature(String signature) {
        OcrConfig.signature = signature;
    }

    public static String getOcrId() {
        return ocrId;
    }

    public static void setBizKey(String bizKey) {
        OcrConfig.bizKey = bizKey;
    }

    public static String getCardType() {
        return cardType;
    }

    public static void setOcrId(String ocrId) {
        OcrConfig.ocrId = ocrId;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setCardType(String cardType) {
        OcrConfig.cardType = cardType;
    }

    public static String getApiVersion() {
        return apiVersion;
    }

    public static void setAppId(String appId) {
        OcrConfig.appId = appId;
    }

    public static String getOrderNo() {
        return orderNo;
    }

    public static void setApiVersion(String apiVersion) {
        OcrConfig.apiVersion = apiVersion;
    }

    public static String getDeviceToken() {
        return deviceToken;
    }

    public static void setOrderNo(String orderNo) {
        OcrConfig.orderNo = orderNo;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static void setDeviceToken(String deviceToken) {
        OcrConfig.deviceToken = deviceToken;
    }

    public static void setDeviceInfo(String deviceInfo) {
        OcrConfig.deviceInfo = deviceInfo;
    }
}
