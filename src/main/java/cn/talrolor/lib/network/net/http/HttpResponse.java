package cn.talrolor.lib.network.net.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Headers;

/**
 * 请求结果. The answer's text is in body; the portal wraps it as {"code", "message", "data"}.
 */
public class HttpResponse {
    public ResponseStatus status;
    /**
     * The answer's text; callers read it under the other field names too, filled by {@link #complete}.
     */
    public String body;
    public String content, rawBody, rawData, rawString, result, data;
    /**
     * Why there is no usable answer (no connection, an HTTP error), or null.
     */
    public String message;
    public String errorMessage;
    public Headers headers;
    /**
     * Set by a request built with parseResponse(true): getData() then gives the envelope's data.
     */
    public boolean envelope;

    public HttpResponse(ResponseStatus status) {
        this.status = status;
    }

    /**
     * Copies the text to the other names, before the answer is handed to the caller.
     */
    public HttpResponse complete() {
        content = rawBody = rawData = rawString = result = data = body;
        errorMessage = getErrorMsg();
        return this;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == ResponseStatus.Success;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public String getBody() {
        return body;
    }

    public String body() {
        return body;
    }

    public String getContent() {
        return body;
    }

    public String getBodyString() {
        return body;
    }

    public String getRawString() {
        return body;
    }

    public String getData() {
        return envelope ? getValue("data") : body;
    }

    /**
     * The envelope's code, or -1 when the answer has none.
     */
    public long getCode() {
        String code = getValue("code");
        try {
            return code == null ? -1L : Long.parseLong(code);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public long getErrorCode() {
        return getCode();
    }

    /**
     * A field of the answer's JSON object as text, or null.
     */
    public String getValue(String key) {
        try {
            JSONObject json = JSON.parseObject(body);
            return json == null ? null : json.getString(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getFieldValue(String key) {
        return getValue(key);
    }

    public String getErrorMsg() {
        return message != null ? message : getValue("message");
    }

    public String getErrorMessage() {
        return getErrorMsg();
    }

    public String getHeader(String name) {
        return headers == null ? null : headers.get(name);
    }
}
