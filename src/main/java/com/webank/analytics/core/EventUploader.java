/*
 * Wraps a batch of events in a request that also carries device and app fields, then POSTs it
 * through the given HttpClient with the caller's callback. The device fields are read from
 * DeviceInfo when the request object is created, so they reflect DeviceInfo's state at upload
 * time.
 */
package com.webank.analytics.core;

import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;

import java.io.Serializable;
import java.util.List;

public class EventUploader {

    public static void upload(HttpClient httpClient, List<AnalyticsEvent> analyticsEvents, HttpCall.HttpCallback<UploadResponse> callback) {
        UploadRequest request = new UploadRequest();
        request.events = analyticsEvents;
        // An empty path is passed, so the target depends on the base URL set on the client.
        httpClient.post("").body(request).execute(callback);
    }

    public static class UploadRequest extends DeviceInfo{
        public String deviceId = DeviceInfo.getDeviceId();
        public String model = DeviceInfo.getModel();
        public String osVersion = DeviceInfo.getOsVersion();
        public String manufacturer = DeviceInfo.getManufacturer();
        /**
         * appVersion and platform are fixed values, not read from the device.
         */
        public String appVersion = "v1.0.4";
        public String networkType = DeviceInfo.getNetworkType();
        public String carrier = DeviceInfo.getCarrier();
        public String screenSize = DeviceInfo.getScreenSize();
        public String locale = DeviceInfo.getLocale();
        public String timeZone = DeviceInfo.getTimeZone();
        public String platform = "android";
        public String language = DeviceInfo.getLanguage();
        public String cpuAbi = DeviceInfo.getCpuAbi();
        public String country = DeviceInfo.getCountry();
        public String resolution = DeviceInfo.getResolution();
        public String appName = DeviceInfo.getAppName();
        public String packageName = DeviceInfo.getPackageName();

        /**
         * Set by upload to the caller's list itself.
         */
        public List<AnalyticsEvent> events;
    }

    public static class UploadResponse implements Serializable{
        public String status;
        public String erorcd;
        public String errortx;
    } ;
}
