/*
 * Fetches protocol information. fetchProtocol calls HttpRequests.request, passing no request body
 * object. The callback receives a ProtocolResponse whose ProtocolInfo holds the protocol names, a
 * transaction time, needAuth and csrfToken, all as strings.
 */
package com.webank.mbank.ocr.net;

import com.webank.base.net.BaseRequestBody;
import com.webank.base.net.BaseResponse;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ProtocolApi {


    public static void fetchProtocol(String protocolUrl, HttpCall.HttpCallback<ProtocolResponse> callback) {
        HttpRequests.request(protocolUrl).send(callback);
    }

    public static class ProtocolRequest extends BaseRequestBody {

        @Override
        public String toJson() {
            // An empty map makes JSONObject produce the text {}.
            HashMap<String, String> map = new HashMap<>();
            return new JSONObject(map).toString();
        }
    }

    public static class ProtocolResponse extends BaseResponse<ProtocolInfo> {
    }

    public static class ProtocolInfo implements Serializable {
        public String protocolCorpName;
        public String protocolName;
        public String transactionTime;
        public String needAuth;
        public String csrfToken;
    }

}
