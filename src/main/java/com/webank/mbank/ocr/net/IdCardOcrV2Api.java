/*
 * Follows the same upload flow as IdCardOcrApi, but the request also copies ocrId from OcrConfig
 * and sends it in the JSON. The callback gets an IdCardV2Response carrying the same IdCardInfo
 * payload.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdCardOcrV2Api {

    /**
     * 身份证上传接口
     */
    public static void uploadIdCardV2(String url, File image, boolean retryable, HttpCall.HttpCallback<IdCardV2Response> callback) {
        IdCardV2Request ocrRecognizeRequest = new IdCardV2Request();

        ocrRecognizeRequest.deviceInfo = OcrConfig.getDeviceInfo();
        ocrRecognizeRequest.retryable = retryable;
        ocrRecognizeRequest.image = image;

        HttpRequests.bodyRequest(url).fileBody(ocrRecognizeRequest).send(callback);
    }

    public static class IdCardV2Request extends OcrConfig {

        /**
         * These four final fields read the static OcrConfig values once, when uploadIdCardV2
         * constructs the request, so setOrderNo, setCardType and setOcrId must run before it.
         */
        public final String orderNo = getOrderNo();
        public final String force = "0";
        public final String cardType = getCardType();
        public final String ocrId = getOcrId();

        public String deviceInfo;
        public boolean retryable;

        public File image;

        @Override
        public String toJson() {
            Map<String, String> map = new HashMap<>();
            map.put("orderNo", orderNo);
            map.put("deviceInfo", deviceInfo);
            map.put("cardType", cardType);
            map.put("force", force);
            map.put("ocrId", ocrId);

            return new JSONObject(map).toString();
        }
    }

    public static class IdCardV2Response extends BaseResponse<IdCardInfo> {
    }
}
