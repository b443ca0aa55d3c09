/*
 * Queries an order. queryOrder builds an OrderRequest from the current OcrConfig statics and sends
 * it as a JSON body. The callback receives an OrderResponse whose OrderData declares no fields.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderApi {

    public static void queryOrder(String orderUrl, HttpCall.HttpCallback<OrderResponse> callback) {
        OrderRequest orderRequest = new OrderRequest();
        HttpRequests.bodyRequest(orderUrl).jsonBody(orderRequest).send(callback);
    }

    public static class OrderRequest extends OcrConfig {

        /**
         * These are copied from OcrConfig when queryOrder constructs the request.
         */
        public String orderNo = getOrderNo();
        public String deviceToken = getDeviceToken();
        public String userId = getUserId();

        @Override
        public String toJson() {
            // Only userId and orderNo are written here; deviceToken is held on the request but not
            // put in this map.
            Map<String, String> map = new HashMap<>();
            map.put("userId", userId);
            map.put("orderNo", orderNo);

            return new JSONObject(map).toString();
        }
    }

    public static class OrderResponse extends BaseResponse<OrderData> {
    }


    public static class OrderData implements Serializable {
    }

}
