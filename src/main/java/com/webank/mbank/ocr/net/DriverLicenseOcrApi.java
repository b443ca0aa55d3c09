/*
 * Uploads a driver's licence image. uploadDriverLicense makes a DriverLicenseRequest, whose final
 * fields copy orderNo and ocrId from the static OcrConfig values at construction, then adds the
 * device info and image and sends it with HttpRequests. The parsed DriverLicenseResponse goes to
 * the callback. OcrConfig.setOrderNo and setOcrId must be called before the upload, since later
 * changes don't reach a request already built.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DriverLicenseOcrApi {

    public static void uploadDriverLicense(String url, File image, HttpCall.HttpCallback<DriverLicenseResponse> callback) {
        DriverLicenseRequest driverLicenseRequest = new DriverLicenseRequest();
        driverLicenseRequest.deviceInfo = OcrConfig.getDeviceInfo();
        driverLicenseRequest.image = image;

        HttpRequests.bodyRequest(url).fileBody(driverLicenseRequest).send(callback);
    }

    public static class DriverLicenseRequest extends OcrConfig {

        public final String orderNo = getOrderNo();
        public final String channel = "0";
        public final String ocrId = getOcrId();

        public String deviceInfo;
        public File image;
        public String bizScene;

        /**
         * Serialises only the string fields; image is not part of this JSON, and channel is always
         * "0".
         */
        @Override
        public String toJson() {
            Map<String, String> map = new HashMap<>();
            map.put("orderNo", orderNo);
            map.put("deviceInfo", deviceInfo);
            map.put("bizScene",bizScene);
            map.put("channel", channel);
            map.put("ocrId", ocrId);

            return new JSONObject(map).toString();
        }
    }

    public static class DriverLicenseResponse extends BaseResponse<DriverLicenseInfo> {
    }
}
