/*
 * Runs one blocking HTTP call through OkHttp and turns it into an HttpResponse. execute creates a
 * Request.Builder and lets prepare fill in the URL, headers, method and body from the HttpRequest.
 * It then sends the request on the shared client and passes the Response to handleResponse, which
 * reads the text body and runs the validators. Subclasses can override prepare and handleResponse
 * to send or read other bodies, and execute always calls them in the order prepare, send, handle.
 */
package cn.talrolor.lib.network.net.upload;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import cn.talrolor.lib.network.net.NetworkManager;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.request.ResponseValidator;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One attempt of a request: prepare builds the OkHttp request, handleResponse reads the answer.
 * This base sends the request's JSON or text body and reads a text answer.
 */
@WorkerThread
public class BaseRequest
{
    protected HttpRequest request;

    public BaseRequest(@NonNull HttpRequest request)
    {
        this.request = request;
    }

    public HttpResponse execute() {
        // The result stays NoResponse unless handleResponse or a validator changes it, so an HTTP
        // error or exception leaves that status with only a message.
        HttpResponse result = new HttpResponse(ResponseStatus.NoResponse);
        result.envelope = request.isParseResponse();
        try {
            Request.Builder builder = new Request.Builder();
            prepare(builder);
            // try-with-resources closes the Response after handleResponse returns, so an override
            // must read the body inside handleResponse.
            try (Response response = HttpRequest.client().newCall(builder.build()).execute()) {
                result.headers = response.headers();
                if (!response.isSuccessful()) {
                    // For example a 404 gives "HTTP 404 Not Found"; the base handleResponse then
                    // leaves the status at NoResponse.
                    result.message = "HTTP " + response.code() + " " + response.message();
                }
                handleResponse(response, result);
            }
        } catch (IOException | RuntimeException e) {
            // Covers network failures and errors from builder.method or a validator; the exception
            // text replaces any HTTP message set earlier.
            result.message = e.toString();
        }
        return result.complete();
    }

    public void prepare(Request.Builder builder) {
        builder.url(request.getUrl());
        for (Map.Entry<String, Object> header : request.getHeaders().entrySet()) {
            // String.valueOf turns a null value into the text "null"; header() replaces an earlier
            // header with the same name.
            builder.header(header.getKey(), String.valueOf(header.getValue()));
        }
        RequestBody body = null;
        // a GET sends no body (callers give GETs an empty JSON one; OkHttp refuses it)
        if (request.getBody() != null && !"GET".equals(request.getMethod().method)) {
            body = RequestBody.create(MediaType.parse(request.getBody().getContentType().mimeType), request.getBody().getContent());
        } else if ("POST".equals(request.getMethod().method)) {
            // OkHttp does not accept a POST without a body, so a bodiless POST sends an empty one.
            body = RequestBody.create(null, new byte[0]);
        }
        builder.method(request.getMethod().method, body);
    }

    public void handleResponse(@NonNull Response response, @NonNull HttpResponse result) throws IOException {
        if (!response.isSuccessful()) {
            return;
        }
        // The whole body is read into memory as a string.
        result.body = response.body().string();
        result.status = ResponseStatus.Success;
        // The app-wide validator runs first, whenever one is set; each API validator runs only
        // while the status is still Success, so the first one to change it (the app validator
        // included) stops the rest.
        ResponseValidator appValidator = NetworkManager.getAppValidator();
        if (appValidator != null) {
            appValidator.validate(request, result);
        }
        for (ResponseValidator validator : request.getApiValidators()) {
            if (result.status != ResponseStatus.Success) {
                return;
            }
            validator.validate(request, result);
        }
    }
}
