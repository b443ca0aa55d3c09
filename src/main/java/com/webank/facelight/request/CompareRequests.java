/*
 * Builds the JSON body for the compare-type upload and posts it, picking one of three body types
 * from the compare type and two flags. Each body type copies its values from the BaseRequest
 * statics when it is constructed, then serializes them through a map into a JSON string. The
 * response arrives as CompareResultCallback, whose payload is CompareResult. The BaseRequest
 * setters must run before uploadCompare so the copied values are current.
 */
package com.webank.facelight.request;

import com.webank.base.net.BaseRequestBody;
import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompareRequests {

    /**
     * Carries only the common session values; used for compare type none, and for sourceImage when
     * encryptedWhenIdNull is false.
     */
    public static class CompareTypeRequest extends BaseRequestBody {
        public String deviceInfo = BaseRequest.getDeviceInfo();
        public String version = BaseRequest.getVersion();
        public String orderNo = BaseRequest.getOrderNo();
        public String compareType = BaseRequest.getCompareType();

        @Override
        public String toJson() {
            Map<String, String> params = new HashMap<>();
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("compareType", compareType);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    /**
     * Adds the encrypted name and id number, the id type and the encrypted key to the common
     * values.
     */
    public static class IdCardCompareRequest extends BaseRequestBody {
        public String deviceInfo = BaseRequest.getDeviceInfo();
        public String version = BaseRequest.getVersion();
        public String orderNo = BaseRequest.getOrderNo();
        public String encryptedName = BaseRequest.getEncryptedName();
        public String idType = BaseRequest.getIdType();
        public String encryptedIdNo = BaseRequest.getEncryptedIdNo();
        public String encryptedAesKey = BaseRequest.getEncryptedAesKey();
        public String compareType = BaseRequest.getCompareType();

        @Override
        public String toJson() {
            Map<String, String> params = new HashMap<>();
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("encryptedName", encryptedName);
            params.put("idType", idType);
            params.put("encryptedIdNo", encryptedIdNo);
            // The JSON key is encryptedAESKey, spelled differently from the field name.
            params.put("encryptedAESKey", encryptedAesKey);
            params.put("compareType", compareType);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    /**
     * Sends faceId in place of the identity fields.
     */
    public static class FaceIdCompareRequest extends BaseRequestBody {
        public String deviceInfo = BaseRequest.getDeviceInfo();
        public String version = BaseRequest.getVersion();
        public String orderNo = BaseRequest.getOrderNo();
        public String faceId = BaseRequest.getFaceId();
        public String compareType = BaseRequest.getCompareType();

        @Override
        public String toJson() {
            Map<String, String> params = new HashMap<>();
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("faceId", faceId);
            params.put("compareType", compareType);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    /**
     * Response payload; every value arrives as a string.
     */
    public static class CompareResult implements Serializable{

        public String needAuth; //是否需要授权
        public String authProtocolVersion; //当前授权协议协议版本号
        public String activeType;

        public String lips;

        public String protocolCorpName;
        public String needLogReport;//是否上报日志
        public String testMsg;
    }

    public static class CompareResultCallback extends BaseResponse<CompareResult>{

    }

    /**
     * Picks the body by testing, in order, compareType none, useFaceId, compareType idCard, then
     * compareType sourceImage, and posts it as JSON to urlSuffix with the order number appended.
     * compareType must not be null. If no test matches, nothing is posted and callback is never
     * called. Example: compareType sourceImage with useFaceId true sends FaceIdCompareRequest,
     * because the useFaceId test comes first.
     */
    public static void uploadCompare(HttpClient httpClient, String urlSuffix, String compareType, boolean useFaceId,
                                     boolean encryptedWhenIdNull, final HttpCall.HttpCallback<CompareResultCallback> callback) {
        if (compareType.equals("none")) {
            CompareTypeRequest compareTypeRequest = new CompareTypeRequest();
            // The order number is added with &, so the URL is well formed only if urlSuffix
            // already contains a query string.
            httpClient.post(urlSuffix + "&Tag_orderNo=" + compareTypeRequest.orderNo).jsonBody(compareTypeRequest).execute(callback);
        } else if (useFaceId) {
            // any compare type other than "none" uses the faceId request when a faceId is present
            FaceIdCompareRequest faceIdCompareRequest = new FaceIdCompareRequest();
            httpClient.post(urlSuffix + "&Tag_orderNo=" + faceIdCompareRequest.orderNo).jsonBody(faceIdCompareRequest).execute(callback);
        } else if (compareType.equals("idCard")) {
            IdCardCompareRequest idCardCompareRequest = new IdCardCompareRequest();
            httpClient.post(urlSuffix + "&Tag_orderNo=" + idCardCompareRequest.orderNo).jsonBody(idCardCompareRequest).execute(callback);
        } else if (compareType.equals("sourceImage")) {
            // When encryptedWhenIdNull is true, the identity fields are sent even for sourceImage.
            if (encryptedWhenIdNull) {
                IdCardCompareRequest idCardCompareRequest = new IdCardCompareRequest();
                httpClient.post(urlSuffix + "&Tag_orderNo=" + idCardCompareRequest.orderNo).jsonBody(idCardCompareRequest).execute(callback);
            } else {
                CompareTypeRequest compareTypeRequest = new CompareTypeRequest();
                httpClient.post(urlSuffix + "&Tag_orderNo=" + compareTypeRequest.orderNo).jsonBody(compareTypeRequest).execute(callback);
            }
        }
    }
}
