/*
 * Follows the same upload flow as VehicleLicenseOcrApi, but its request also copies ocrId from
 * OcrConfig and writes it into the JSON. The callback receives a VehicleLicenseV2Response with the
 * same VehicleLicenseInfo payload.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VehicleLicenseOcrV2Api {

    public static void uploadVehicleLicenseV2(String url, File image, HttpCall.HttpCallback<VehicleLicenseV2Response> callback) {
        VehicleLicenseV2Request vehicleLicenseV2Request = new VehicleLicenseV2Request();
        vehicleLicenseV2Request.deviceInfo = OcrConfig.getDeviceInfo();
        vehicleLicenseV2Request.image = image;

        HttpRequests.bodyRequest(url).fileBody(vehicleLicenseV2Request).send(callback);
    }

    public static class VehicleLicenseV2Request extends OcrConfig {

        /**
         * orderNo, ocrId and vehicleLicenseSide are read from the OcrConfig statics once, during
         * construction in uploadVehicleLicenseV2, while channel is always "0".
         */
        public final String orderNo = getOrderNo();
        public final String channel = "0";
        public String ocrId = getOcrId();
        public String vehicleLicenseSide = getVehicleLicenseSide();

        public String deviceInfo;
        public File image;
        public String bizScene;

        @Override
        public String toJson() {
            Map<String, String> map = new HashMap<>();

            map.put("orderNo", orderNo);
            map.put("deviceInfo", deviceInfo);
            map.put("vehicleLicenseSide", vehicleLicenseSide);
            map.put("channel", channel);
            map.put("ocrId", ocrId);
            map.put("bizScene", bizScene);

            return new JSONObject(map).toString();
        }
    }

    public static class VehicleLicenseV2Response extends BaseResponse<VehicleLicenseInfo> {
    }
}
