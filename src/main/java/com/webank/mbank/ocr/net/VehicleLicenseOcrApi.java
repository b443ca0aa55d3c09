/*
 * Uploads a vehicle licence image. uploadVehicleLicense creates a VehicleLicenseRequest, which
 * takes orderNo and the licence side from OcrConfig as it is constructed, then sets device info
 * and the file and sends it via HttpRequests. The callback receives a VehicleLicenseResponse. Call
 * OcrConfig.setVehicleLicenseSide before the upload, since the request reads it only once.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VehicleLicenseOcrApi {

    public static void uploadVehicleLicense(String url, File image, HttpCall.HttpCallback<VehicleLicenseResponse> callback) {
        VehicleLicenseRequest vehicleLicenseRequest = new VehicleLicenseRequest();
        vehicleLicenseRequest.deviceInfo = OcrConfig.getDeviceInfo();
        vehicleLicenseRequest.image = image;

        HttpRequests.bodyRequest(url).fileBody(vehicleLicenseRequest).send(callback);
    }

    public static class VehicleLicenseRequest extends OcrConfig {

        public final String orderNo = getOrderNo();
        public final String channel = "0";
        /**
         * Copied from the static value at construction; later calls to setVehicleLicenseSide don't
         * change it.
         */
        public String vehicleLicenseSide = getVehicleLicenseSide();
        public String ocrId;
        public String bizScene;

        public String deviceInfo;
        public File image;

        @Override
        public String toJson() {
            Map<String, String> map = new HashMap<>();
            map.put("orderNo", orderNo);
            map.put("deviceInfo",deviceInfo);
            map.put("vehicleLicenseSide", vehicleLicenseSide);
            map.put("channel", channel);
            map.put("bizScene", bizScene);

            return new JSONObject(map).toString();
        }
    }

    public static class VehicleLicenseResponse extends BaseResponse<VehicleLicenseInfo> {
    }
}
