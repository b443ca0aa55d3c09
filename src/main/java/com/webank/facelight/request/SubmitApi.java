/*
 * Sends the submit request, choosing one of four JSON bodies from the certificate type and the
 * login-exception flags. submitRequest builds the HttpCall in a single if-chain and runs it once
 * at the end with the RequestCallback, so every branch must assign updateRequest or return early.
 * Each body reads device info, version, order number and, where it has them, the face id or
 * encrypted identity fields from BaseRequest getters at construction. Only loginException comes
 * from the caller. The reply is a SubmitResponse carrying a SubmitResult.
 */
package com.webank.facelight.request;

import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;
import com.webank.mbank.http.HttpRequests;
import com.webank.mbank.http.RequestCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SubmitApi {

    public static void submitRequest(HttpClient request, String normalUrlApi, String certType, boolean isLoginException,
                                     boolean isSourceImage, String loginException, RequestCallback<SubmitResponse> callback) {
        // Assigned in every branch that continues and executed once below. The early return for an
        // unknown certType leaves it unset and sends nothing.
        HttpCall updateRequest;
        BaseRequest params;
        // Branch order decides the body: "none" is tested first and so ignores isLoginException,
        // then isLoginException for any other type, then "idCard", then "sourceImage". For
        // example, "idCard" with isLoginException true sends FaceIdExceptionParams, not
        // IdCardAuthParams. A null certType throws NullPointerException at this first equals call.
        if (certType.equals("none")) {
            params = new DeviceInfoParams();
            // The order tag is joined with '&', so it forms its own query parameter only when
            // normalUrlApi already contains a '?'.
            updateRequest = request.newRequest(normalUrlApi + "&Tag_orderNo=" + ((DeviceInfoParams) params).orderNo).body((BaseRequest) params);

        } else if (isLoginException) {
            // The caller's loginException string is copied into the body in every branch except
            // "none", whose body has no such field.
            params = new FaceIdExceptionParams();
            ((FaceIdExceptionParams) params).loginException = loginException;
            updateRequest = request.newRequest(normalUrlApi + "&Tag_orderNo=" + ((FaceIdExceptionParams) params).orderNo).body((BaseRequest) params);

        } else if (certType.equals("idCard")) {
            params = new IdCardAuthParams();
            ((IdCardAuthParams) params).loginException = loginException;
            updateRequest = request.newRequest(normalUrlApi + "&Tag_orderNo=" + ((IdCardAuthParams) params).orderNo).body((BaseRequest) params);

        } else {
            // Any certType other than "none", "idCard" or "sourceImage" that is not a login
            // exception returns here without sending, and the callback is never called.
            if (!certType.equals("sourceImage")) {
                return;
            }
            // For "sourceImage", isSourceImage true builds IdCardAuthParams through
            // HttpRequests.create instead of the passed client. False builds
            // DeviceLoginExceptionParams on the client.
            if (isSourceImage) {
                IdCardAuthParams idCardAuthParams = new IdCardAuthParams();
                idCardAuthParams.loginException = loginException;
                updateRequest = HttpRequests.create(normalUrlApi + "&Tag_orderNo=" + idCardAuthParams.orderNo).body(idCardAuthParams);
            } else {
                DeviceLoginExceptionParams deviceLoginExceptionParams = new DeviceLoginExceptionParams();
                deviceLoginExceptionParams.loginException = loginException;
                updateRequest = request.newRequest(normalUrlApi + "&Tag_orderNo=" + deviceLoginExceptionParams.orderNo).body(deviceLoginExceptionParams);
            }
        }
        // Exactly one call runs per invocation, whichever branch built it.
        updateRequest.execute(callback);
    }

    /**
     * Body for certType "none": only device info, version and order number, each read from
     * BaseRequest at construction.
     */
    public static class DeviceInfoParams extends BaseRequest {
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            return new JSONObject(map).toString();
        }
    }

    /**
     * Body for the login-exception path. It adds the face id from BaseRequest and the caller's
     * loginException to the device fields.
     */
    public static class FaceIdExceptionParams extends BaseRequest {
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String faceId = getFaceId();
        public String loginException;

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            map.put("faceId", faceId);
            map.put("loginException", loginException);
            return new JSONObject(map).toString();
        }
    }

    /**
     * Identity body: device fields, the four encrypted identity values from BaseRequest and the
     * caller's loginException.
     */
    public static class IdCardAuthParams extends BaseRequest {
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String encryptedName = getEncryptedName();
        public String idType = getIdType();
        public String encryptedIdNo = getEncryptedIdNo();
        public String encryptedAESKey = getEncryptedAesKey();
        public String loginException;

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            map.put("encryptedName", encryptedName);
            map.put("idType", idType);
            map.put("encryptedIdNo", encryptedIdNo);
            map.put("encryptedAESKey", encryptedAESKey);
            map.put("loginException", loginException);
            return new JSONObject(map).toString();
        }
    }

    /**
     * Body for "sourceImage" without a source image: device fields and loginException, with no
     * identity data.
     */
    public static class DeviceLoginExceptionParams extends BaseRequest {
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String loginException;

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            map.put("loginException", loginException);
            return new JSONObject(map).toString();
        }
    }

    public static class SubmitResponse extends BaseResponse<SubmitResult> {
    }

    /**
     * Data part of SubmitResponse; all four values are declared as strings.
     */
    public static class SubmitResult implements Serializable {
        public String submitKey;
        public String orderNo;
        public String bizSeqNo;
        public String activeType;
    }

}
