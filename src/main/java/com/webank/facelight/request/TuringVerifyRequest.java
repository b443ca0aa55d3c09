/*
 * Posts a JSON body that carries an authorization package from the Turing SDK together with
 * session values copied from BaseRequest. startTuringVerify builds the body, sets the package and
 * sends it; the response payload type has no fields.
 */
package com.webank.facelight.request;

import com.tencent.turingcam.TuringFaceDefender;
import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TuringVerifyRequest {

    public static class TuringRequestBody extends BaseRequest {

        public String webankAppId = getAppId();
        public String orderNo = getOrderNo();
        public String userId = getUserId();
        public String h5FaceId = getFaceId();
        public String imei = getImei();
        public String compareType = getCompareType();
        /**
         * Read from TuringFaceDefender when the body is constructed, like the BaseRequest values
         * above it.
         */
        public String turingSdkVersion = TuringFaceDefender.getSDKVersion();

        // 图灵授权包
        public String turingPackage;

        @Override
        public String toJson() {
            Map<String, String> params = new HashMap<>();
            params.put("webankAppId", webankAppId);
            params.put("orderNo", orderNo);
            params.put("userId", userId );
            // The key is h5faceId, with a lower-case f, unlike the field name.
            params.put("h5faceId", h5FaceId);
            params.put("imei", imei);
            params.put("compareType", compareType);

            params.put("turingPackage", turingPackage);
            params.put("turingSdkVersion", turingSdkVersion);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    public static class TuringResult implements Serializable{
    }

    public static class TuringResultCallback extends BaseResponse<TuringResult>{

    }

    public static void startTuringVerify(HttpClient httpClient, String urlSuffix, String turingPackage,
                                         final HttpCall.HttpCallback<TuringResultCallback> callback){

        TuringRequestBody turingRequestBody = new TuringRequestBody();
        turingRequestBody.turingPackage = turingPackage;

        // The parameters start with &, so urlSuffix must already hold a query string. version is
        // read from BaseRequest again here, while the user id and order number come from the
        // copied fields; the two match unless a setter runs in between.
        httpClient.post(urlSuffix + "&version="+ BaseRequest.getVersion()+"&user_id=" + turingRequestBody.userId +
                "&order_no=" + turingRequestBody.orderNo).jsonBody(turingRequestBody).execute(callback);
    }
}
