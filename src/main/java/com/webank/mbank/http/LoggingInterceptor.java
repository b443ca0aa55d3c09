/*
 * OkHttp interceptor that, at BODY level with a logger set, logs the request line and body and
 * then the response status and body.
 */
package com.webank.mbank.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * 打印请求与应答: BODY 级别打印请求行、请求体、应答码和应答体, NONE 不打印.
 */
public class LoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final Level level;
    private final Logger logger;

    public LoggingInterceptor(Level level, Logger logger) {
        this.level = level;
        this.logger = logger;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // With NONE or no logger, the request passes through untouched.
        if (level != Level.BODY || logger == null) {
            return chain.proceed(request);
        }
        String body = "";
        // Multipart bodies are not written out, so file contents never reach the log.
        if (request.body() != null && !(request.body() instanceof okhttp3.MultipartBody)) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = buffer.readUtf8();
        }
        logger.log("--> " + request.method() + " " + request.url() + " " + body);
        Response response = chain.proceed(request);
        ResponseBody responseBody = response.body();
        MediaType type = responseBody == null ? null : responseBody.contentType();
        // string() reads and closes the original body, so a new body with the same text and
        // content type is put back for the caller to read.
        String text = responseBody == null ? "" : responseBody.string();
        logger.log("<-- " + response.code() + " " + request.url() + " " + text);
        return response.newBuilder().body(ResponseBody.create(type, text)).build();
    }
}
