/*
 * Synchronous counterpart of AsyncJsonThread: it performs the GET or POST on the calling thread
 * and either returns the Gson-converted result or throws BusinessException. Set the URL, headers
 * and body with the chained setters, then call execute. execute blocks for the network call, up to
 * the client's timeouts, so it belongs on a background thread.
 */
package quatetix.saas.mobileshield.sdk.network2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import android.content.Context;
import android.text.TextUtils;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.business.network.BusinessException;

/**
 * 类描述：JsonRequestTask
 */
public class JsonRequestTask {

    private final HttpClientWrapper client;
    private final String method;
    private final Class resultType;

    private String url = "";
    private Map<String, String> headers = new HashMap<>();
    private String body;

    public JsonRequestTask(Context context, String method, Class resultType) {
        this.method = method;
        this.resultType = resultType;
        this.client = new HttpClientWrapper(context);
    }

    /**
     * Transport, status and missing-errCode failures throw with an empty message; a non-empty
     * errCode becomes the message. For example, a 200 reply {"errCode":"E01"} throws
     * BusinessException("E01"), while {"errCode":""} returns the parsed object.
     */
    public Object execute() throws EOFException, BusinessException {
        try {
            String[] responseData = null;
            if ("get".equalsIgnoreCase(method)) {
                Map<String, String> headerMap = headers;
                if (headerMap != null && headerMap.size() > 0) {
                    client.setHeaders(headers);
                }
                responseData = client.executeGet(url);
            }
            if ("post".equalsIgnoreCase(method)) {
                Map<String, String> headerMap = headers;
                if (headerMap != null && headerMap.size() > 0) {
                    client.setHeaders(headers);
                }
                responseData = client.executePost(url, body);
            }

            // Covers a null array from a missing certificate stream, a non-2xx reply and a failed
            // body read.
            if (responseData == null || responseData[0] == null || responseData[1] == null || TextUtils.isEmpty(responseData[0]) || TextUtils.isEmpty(responseData[1])) {
                throw new BusinessException("");
            }

            String responseDataStr = responseData[0];
            String httpStatus = responseData[1];

            Gson gson = new Gson();
            // Only the exact string "200" passes; other 2xx codes fail here.
            if (!"200".equals(httpStatus)) {
                throw new BusinessException("");
            }

            JSONObject jsonObj = JSON.parseObject(responseDataStr);
            Object res = gson.fromJson(responseDataStr, resultType);
            // errCode must be present even on success; its absence is treated as failure.
            if (jsonObj.getString("errCode") == null) {
                throw new BusinessException("");
            }
            String errCodeString = jsonObj.getString("errCode");
            if (!"".equals(errCodeString)) {
                throw new BusinessException(errCodeString);
            }
            return res;
        } catch (Exception e) {
            // BusinessException is rethrown unchanged so the errCode message is kept; anything
            // else, such as a JSON parse error, is wrapped with an empty message and the original
            // as cause.
            if (e instanceof BusinessException) {
                throw e;
            }
            throw new BusinessException("", e);
        }
    }

    public JsonRequestTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public JsonRequestTask setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public JsonRequestTask setBody(String body) {
        this.body = body;
        return this;
    }

}
