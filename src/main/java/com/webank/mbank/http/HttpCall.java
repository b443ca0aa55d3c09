/*
 * Builds and runs one HTTP request for HttpClient. A body method stores either a JSON body or a
 * multipart form, and execute sends the request through the client's OkHttp instance. execute
 * calls both onStart forms on the caller's thread, enqueues the request, then turns the answer
 * into a network, HTTP or parse error, or into a value of the type the callback declares. Every
 * outcome goes through deliver, which posts to the main looper and ends with both onFinish forms.
 * Only a POST attaches the stored body.
 */
package com.webank.mbank.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.webank.base.net.BaseRequestBody;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 一次请求: 设请求体后 execute, 回调在主线程. 多段请求体由 JSON 段 "json" 和请求对象的每个文件字段组成.
 */
public class HttpCall {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * deliver posts every callback to this main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Reflection-based parsing, as fastjson does on Android (no generated classes).
     */
    private static final ParserConfig PARSER = new ParserConfig();

    static {
        PARSER.setAsmEnable(false);
    }

    public enum HttpErrorInfo {
        /**
         * NETWORK_ERROR comes with code -1 and the IOException. HTTP_ERROR comes with the status
         * code and message. PARSE_ERROR comes with the status code and the exception text, but no
         * IOException.
         */
        NETWORK_ERROR, HTTP_ERROR, PARSE_ERROR
    }

    /**
     * 回调; onStart 与 onFinish 各有带与不带 HttpCall 的两种形式, 都会被调用.
     */
    public interface HttpCallback<T> {
        default void onStart() {
        }

        default void onStart(HttpCall call) {
        }

        void onSuccess(HttpCall call, T result);

        void onFailed(HttpCall call, HttpErrorInfo errorInfo, int code, String msg, IOException e);

        default void onFinish() {
        }

        default void onFinish(HttpCall call) {
        }
    }

    private final HttpClient client;
    private final String method;
    private final String url;
    private RequestBody body;

    /**
     * Package-private: instances come from HttpClient.get or post, which pass the method name.
     */
    HttpCall(HttpClient client, String method, String url) {
        this.client = client;
        this.method = method;
        this.url = url;
    }

    public HttpCall body(Object request) {
        // A BaseRequestBody serializes itself; any other object goes through fastjson. Calling any
        // body method again replaces the stored body.
        String json = request instanceof BaseRequestBody ? ((BaseRequestBody) request).toJson() : JSON.toJSONString(request);
        body = RequestBody.create(JSON_TYPE, json);
        return this;
    }

    public HttpCall jsonBody(Object request) {
        return body(request);
    }

    public HttpCall multipartBody(BaseRequestBody request) {
        // The whole request is also sent as JSON in the "json" part, ahead of any file parts.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("json", request.toJson());
        // Walks the class and every superclass, so inherited File fields are sent too; each part
        // is named after its field.
        for (Class<?> c = request.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Only non-static fields whose declared type is exactly File qualify; a collection
                // of files is skipped.
                if (field.getType() != File.class || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    File file = (File) field.get(request);
                    // A null field or a missing file is left out without error, so the form may
                    // hold only the json part.
                    if (file != null && file.exists()) {
                        builder.addFormDataPart(field.getName(), file.getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), file));
                    }
                } catch (IllegalAccessException e) {
                    // setAccessible(true) ran just before, so this means reflection was refused;
                    // it surfaces as an unchecked exception.
                    throw new IllegalStateException(e);
                }
            }
        }
        body = builder.build();
        return this;
    }

    public HttpCall uploadBody(BaseRequestBody request) {
        return multipartBody(request);
    }

    public HttpCall fileBody(BaseRequestBody request) {
        return multipartBody(request);
    }

    public <T> void send(HttpCallback<T> callback) {
        execute(callback);
    }

    public <T> void execute(final HttpCallback<T> callback) {
        // Both start callbacks run at once on the calling thread, not on the main looper.
        callback.onStart();
        callback.onStart(this);
        // resolve can throw IllegalArgumentException here, after onStart; no finish callback
        // follows in that case.
        Request.Builder builder = new Request.Builder().url(client.resolve(url));
        // Default headers are copied at send time, so a header added to the config later, such as
        // csrfToken, reaches only calls executed after that.
        for (Map.Entry<String, String> header : client.headers().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if ("POST".equals(method)) {
            // A POST without a body sends the JSON text {}; any other method stays OkHttp's
            // default GET with no body.
            builder.post(body != null ? body : RequestBody.create(JSON_TYPE, "{}"));
        }
        final Type type = resultType(callback);
        client.okHttp().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                deliver(callback, null, HttpErrorInfo.NETWORK_ERROR, -1, e.toString(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full here, even for an error status.
                String text = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    deliver(callback, null, HttpErrorInfo.HTTP_ERROR, response.code(), response.message(), null);
                    return;
                }
                Object result;
                try {
                    // String gets the raw text, Object gets a generic fastjson value, and any
                    // other type is bound with the reflection-only PARSER. For example,
                    // HttpCallback<ProtocolResponse> parses into ProtocolResponse.
                    result = type == String.class ? text : type == Object.class ? JSON.parse(text) : JSON.parseObject(text, type, PARSER);
                } catch (RuntimeException e) {
                    // Malformed JSON in a 200 answer reports PARSE_ERROR with code 200.
                    deliver(callback, null, HttpErrorInfo.PARSE_ERROR, response.code(), e.toString(), null);
                    return;
                }
                deliver(callback, result, null, response.code(), null, null);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> void deliver(final HttpCallback<T> callback, final Object result, final HttpErrorInfo error,
                             final int code, final String msg, final IOException e) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // A null error selects onSuccess, whatever the result value is.
                if (error == null) {
                    callback.onSuccess(HttpCall.this, (T) result);
                } else {
                    callback.onFailed(HttpCall.this, error, code, msg, e);
                }
                // Both finish forms run after success and after failure, in this order.
                callback.onFinish();
                callback.onFinish(HttpCall.this);
            }
        });
    }

    /**
     * 回调实现 HttpCallback&lt;T&gt; 时的 T; 没有类型参数时按原样的 JSON 对象交回.
     */
    private static Type resultType(Object callback) {
        // Only interfaces declared directly on the callback's class or its superclasses are
        // checked; a raw implementation yields Object.class.
        for (Class<?> c = callback.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType
                        && HttpCallback.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    // A type variable or wildcard argument falls back to Object.class, so the
                    // callback receives the generic JSON value.
                    return arg instanceof Class || arg instanceof ParameterizedType ? arg : Object.class;
                }
            }
        }
        return Object.class;
    }
}
