/*
 * Sends an image for recognition whose result is parsed as BankCardInfo. recognize builds an
 * OcrRecognizeRequest that copies orderNo and ocrId from OcrConfig at construction, adds device
 * info and the image, and sends it with HttpRequests. The callback receives an
 * OcrRecognizeResponse.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OcrRecognizeApi {

    /**
     * 图片上传接口
     */
    public static void recognize(String url, File image, HttpCall.HttpCallback<OcrRecognizeResponse> callback) {
        OcrRecognizeRequest ocrRecognizeRequest = new OcrRecognizeRequest();

        ocrRecognizeRequest.deviceInfo = OcrConfig.getDeviceInfo();
        ocrRecognizeRequest.image = image;

        HttpRequests.bodyRequest(url).fileBody(ocrRecognizeRequest).send(callback);
    }

    public static class OcrRecognizeRequest extends OcrConfig {
        /**
         * These fields are initialised from the statics when recognize creates the request, so
         * OcrConfig must be set up before the call.
         */
        public final String orderNo = getOrderNo();
        public final String force = "0";
        public final String ocrId = getOcrId();

        public String deviceInfo;
        public File image;

        @Override
        public String toJson() {
            Map<String, String> map = new HashMap<>();
            map.put("orderNo", orderNo);
            map.put("deviceInfo", deviceInfo);
            map.put("ocrId", ocrId);
            map.put("force", force);

            return new JSONObject(map).toString();
        }
    }

    public static class OcrRecognizeResponse extends BaseResponse<BankCardInfo> {
    }

}
