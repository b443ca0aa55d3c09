/*
 * Uploads an identity card image. uploadIdCard builds an IdCardRequest, which captures orderNo and
 * cardType from OcrConfig when constructed, then fills in device info, the retryable flag and the
 * file, and sends it through HttpRequests so the callback receives an IdCardResponse. Set the
 * OcrConfig values first, as the request copies them only once.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdCardOcrApi {

    /**
     * 身份证上传接口
     */
    public static void uploadIdCard(String url, File idCardImage, boolean retryable, HttpCall.HttpCallback<IdCardResponse> callback) {
        IdCardRequest ocrRecognizeRequest = new IdCardRequest();

        ocrRecognizeRequest.deviceInfo = OcrConfig.getDeviceInfo();
        ocrRecognizeRequest.retryable = retryable;
        ocrRecognizeRequest.image = idCardImage;

        HttpRequests.bodyRequest(url).fileBody(ocrRecognizeRequest).send(callback);
    }

    public static class IdCardRequest extends OcrConfig {

        public final String orderNo = getOrderNo();
        /**
         * force is fixed at "0" for every request.
         */
        public final String force = "0";
        public final String cardType = getCardType();

        public String deviceInfo;
        public boolean retryable;

        public File image;

        /**
         * Only orderNo, deviceInfo, cardType and force go into the JSON; retryable and image are
         * left out of it.
         */
        @Override
        public String toJson() {
            Map<String, String> map = new HashMap<>();
            map.put("orderNo", orderNo);
            map.put("deviceInfo", deviceInfo);
            map.put("cardType", cardType);
            map.put("force", force);

            return new JSONObject(map).toString();
        }
    }

    public static class IdCardResponse extends BaseResponse<IdCardInfo> {
    }
}
