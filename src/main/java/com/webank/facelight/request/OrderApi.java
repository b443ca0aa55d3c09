/*
 * Sends an order request to the given URL, choosing between two JSON bodies with the
 * isNeedOrderValid flag. With the flag set, the body holds the user id, the order number and the
 * face id. Otherwise it holds the user id, the order number and the encrypted identity fields.
 * Both go out through body() with a Tag_orderNo query parameter, and the reply arrives as an
 * OrderResponse.
 */
package com.webank.facelight.request;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCallbacks;
import com.webank.mbank.http.HttpClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderApi {

    /**
     * The order number put in the URL is taken from the params object just built, so it matches
     * the orderNo in the body.
     */
    public static void sendOrderRequest(HttpClient request, String orderNoUrlApi, boolean isNeedOrderValid, HttpCallbacks.Callback<OrderResponse> callback) {
        if (isNeedOrderValid) {
            OrderQueryParams params = new OrderQueryParams();
            request.newRequest(orderNoUrlApi + "?Tag_orderNo=" + params.orderNo).body(params).execute(callback);
        } else {
            OrderSubmitParams params = new OrderSubmitParams();
            request.newRequest(orderNoUrlApi + "?Tag_orderNo=" + params.orderNo).body(params).execute(callback);
        }
    }


    public static class OrderQueryParams extends BaseRequest {
        public String userId = getUserId();
        public String orderNo = getOrderNo();
        /**
         * The value from getFaceId is sent under the key h5faceId.
         */
        public String h5faceId = getFaceId();

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("userId", userId);
            map.put("orderNo", orderNo);
            map.put("h5faceId", h5faceId);
            return new JSONObject(map).toString();
        }
    }

    public static class OrderSubmitParams extends BaseRequest {
        public String userId = getUserId();
        public String orderNo = getOrderNo();
        public String encryptedName = getEncryptedName();
        public String idType = getIdType();
        public String encryptedIdNo = getEncryptedIdNo();
        public String encryptedAESKey = getEncryptedAesKey();

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("userId", userId);
            map.put("orderNo", orderNo);
            map.put("encryptedName", encryptedName);
            map.put("idType", idType);
            map.put("encryptedIdNo", encryptedIdNo);
            map.put("encryptedAESKey", encryptedAESKey);
            return new JSONObject(map).toString();
        }
    }

    public static class OrderResponse extends BaseResponse<OrderResult> {
    }

    /**
     * Declares no fields, so nothing from the response data is stored in it here.
     */
    public static class OrderResult implements Serializable {
    }
}
