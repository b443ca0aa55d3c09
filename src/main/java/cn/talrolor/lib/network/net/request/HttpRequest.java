/*
 * Describes one HTTP call and runs it. The builder fills the fields. execute runs the request
 * either on the caller's thread or on OkHttp's dispatcher pool. run notifies onStart, lets
 * onIntercept veto the request or edit its headers, then picks an upload, download or plain
 * handler by type. It retries while the condition asks and finally delivers onResponse. The static
 * context and the shared client are process-wide, and a request sent before init gets a plain
 * client from client().
 */
package cn.talrolor.lib.network.net.request;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import cn.talrolor.lib.network.net.download.DownloadHandler;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.RequestType;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.network.net.interceptor.HeaderInterceptor;
import cn.talrolor.lib.network.net.interceptor.HeaderProvider;
import cn.talrolor.lib.network.net.interceptor.LoggingInterceptor;
import cn.talrolor.lib.network.net.upload.BaseRequest;
import cn.talrolor.lib.network.net.upload.UploadHandler;
import cn.talrolor.lib.network.net.utils.HttpClientManager;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

/**
 * 一个 HTTP 请求, built by {@link HttpRequestBuilder} and sent through the shared OkHttp client.
 * An async request (the default) runs on OkHttp's dispatcher threads, a sync one on the caller's
 * thread; the listener hears of it on the main thread unless callbackOnMainThread(false).
 */
public class HttpRequest {

    /**
     * Set by HttpRequestBuilder.init; while it is null, getContext falls back to AppContextHolder.
     */
    private static Application context;

    private String url;
    private HttpMethod method = HttpMethod.HttpGet;
    private RequestBody body;
    private Object tag;
    private String name;
    private RequestListener listener;
    /**
     * A retry needs this flag true, a non-null retryCondition and a retryCount above 0. The
     * default is enabled but with no condition, so by default nothing is retried.
     */
    private boolean retryEnabled = true;
    /**
     * Extra attempts after the first; 0 by default. A negative count acts as 0, because the loop
     * test fails at once.
     */
    private int retryCount;
    private RetryCondition retryCondition;
    /**
     * true runs the request on the dispatcher's executor; false runs it inline on the thread that
     * calls execute().
     */
    private boolean async = true;
    private boolean callbackOnMainThread = true;
    /**
     * Insertion-ordered. It is passed to onIntercept, which may change it before the handler is
     * created.
     */
    private final Map<String, Object> headers = new LinkedHashMap<>();
    private final Map<String, Object> params = new LinkedHashMap<>();
    private Object parameter;
    private Object extra;
    private RequestType type;
    private File file;
    private String fileKey;
    private String mimeType;
    private File saveTo;
    private boolean resumable;
    /**
     * Read through isParseResponse; rawResponse(true) stores false here.
     */
    private boolean parseResponse;

    /**
     * The shared client; the one NetworkNode set up through init, else a plain one.
     */
    public static synchronized OkHttpClient client() {
        // The method is static synchronized, so concurrent first calls cannot each build their own
        // client.
        if (HttpClientManager.getClient() == null) {
            HttpClientManager.initClient(new OkHttpClient.Builder());
        }
        return HttpClientManager.getClient();
    }

    public void execute() {
        if (async) {
            // Borrows OkHttp's dispatcher executor, so async requests share its thread pool. The
            // whole run, retries included, happens on one of its threads.
            execute(client().dispatcher().executorService());
        } else {
            run();
        }
    }

    /**
     * Runs the request on the given executor regardless of the async flag.
     */
    public void execute(ExecutorService executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpRequest.this.run();
            }
        });
    }

    /**
     * send() and enqueue() are both plain aliases of execute().
     */
    public void send() {
        execute();
    }

    public void enqueue() {
        execute();
    }

    private void run() {
        // onStart may be posted to the main thread while onIntercept runs at once on this thread.
        // When the request runs off the main thread, onIntercept can therefore run before onStart.
        if (listener != null) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(HttpRequest.this);
                }
            });
            // A false from onIntercept ends the run quietly: no handler runs and onResponse is
            // never called.
            if (!listener.onIntercept(this, headers)) {
                return;
            }
        }
        // UploadFile and DownloadFile get their own handlers; a null type uses a plain
        // BaseRequest.
        BaseRequest handler = type == RequestType.UploadFile ? new UploadHandler(this)
                : type == RequestType.DownloadFile ? new DownloadHandler(this) : new BaseRequest(this);
        HttpResponse response = handler.execute();
        // Makes up to retryCount extra attempts, each only while shouldRetry approves the latest
        // response, and the last response wins. For example, retryCount 2 with a condition that
        // always says yes makes three attempts in total. Every attempt reuses the same handler.
        for (int i = 0; retryEnabled && retryCondition != null && i < retryCount && retryCondition.shouldRetry(response); i++) {
            response = handler.execute();
        }
        // A failure is logged under the api name when one was set, else under the url, together
        // with the response's message.
        if (!response.isSuccess()) {
            Logger.warn(LogModule.NETWORK, "Request [%s] failed: [%s]", name != null ? name : url, response.message);
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final HttpResponse answer = response;
        if (listener != null) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(HttpRequest.this, answer);
                }
            });
        }
    }

    /**
     * Runs inline when main-thread delivery is off or this is already the main thread. Otherwise
     * the runnable is posted and runs later, after run() may have returned.
     */
    private void deliver(Runnable runnable) {
        if (callbackOnMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            AppContextHolder.getMainHandler().post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Identity only: two requests with equal url and fields still count as different. matchesTag
     * below does the same.
     */
    public boolean isSameRequest(HttpRequest other) {
        return this == other;
    }

    public boolean matchesTag(HttpRequest other) {
        return this == other;
    }

    /**
     * Prefers the Application stored by init and otherwise asks AppContextHolder.
     */
    public Context getContext() {
        return context != null ? context : AppContextHolder.get();
    }

    public LogModule getLogTag() {
        return LogModule.NETWORK;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public RequestBody getBody() {
        return body;
    }

    public Object getTag() {
        return tag;
    }

    public RequestListener getListener() {
        return listener;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getParameter() {
        return parameter;
    }

    public Object getExtra() {
        return extra;
    }

    public File getUploadFile() {
        return file;
    }

    public String getUploadFieldName() {
        return fileKey;
    }

    public String getUploadFileType() {
        return mimeType;
    }

    public File getSaveFile() {
        return saveTo;
    }

    public boolean isResumable() {
        return resumable;
    }

    public boolean isParseResponse() {
        return parseResponse;
    }

    /**
     * No request adds validators of its own; the app-wide one is NetworkManager's.
     */
    public List<ResponseValidator> getApiValidators() {
        return Collections.emptyList();
    }

    /**
     * Writes straight into one HttpRequest instance. build() returns that same object, so building
     * twice, or calling more setters after build, changes the one shared request.
     */
    public static class HttpRequestBuilder {
        private final HttpRequest request = new HttpRequest();

        /**
         * Every request then carries the providers' headers (HeaderInterceptor), is logged
         * (LoggingInterceptor) and keeps the server's cookies in the process-wide CookieManager.
         */
        public static void init(Application application, List<HeaderProvider> providers) {
            // Stores the application statically for every request's getContext.
            context = application;
            // Providers are registered in list order; a null list throws NullPointerException here
            // before the client is set up.
            for (HeaderProvider provider : providers) {
                HeaderInterceptor.addProvider(provider);
            }
            // Making this manager the JVM default also shares these cookies with java.net code in
            // the same process.
            CookieManager cookies = new CookieManager();
            CookieHandler.setDefault(cookies);
            // HeaderInterceptor is added before LoggingInterceptor, and OkHttp runs interceptors
            // in the order added, so the logged request already carries the providers' headers.
            HttpClientManager.initClient(new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(cookies))
                    .addInterceptor(new HeaderInterceptor()).addInterceptor(new LoggingInterceptor()));
        }

        public HttpRequest build() {
            return request;
        }

        public HttpRequestBuilder url(String url) {
            request.url = url;
            return this;
        }

        /**
         * Alias of url(). The other alternate names below likewise just forward to a single
         * setter.
         */
        public HttpRequestBuilder setUrl(String url) {
            return url(url);
        }

        public HttpRequestBuilder method(HttpMethod method) {
            request.method = method;
            return this;
        }

        public HttpRequestBuilder setMethod(HttpMethod method) {
            return method(method);
        }

        public HttpRequestBuilder body(RequestBody body) {
            request.body = body;
            return this;
        }

        public HttpRequestBuilder setBody(RequestBody body) {
            return body(body);
        }

        public HttpRequestBuilder tag(Object tag) {
            request.tag = tag;
            return this;
        }

        /**
         * The api's name, for the log of a failed request.
         */
        public HttpRequestBuilder name(String name) {
            request.name = name;
            return this;
        }

        public HttpRequestBuilder apiName(String name) {
            return name(name);
        }

        public HttpRequestBuilder setApiName(String name) {
            return name(name);
        }

        public HttpRequestBuilder requestName(String name) {
            return name(name);
        }

        public HttpRequestBuilder callback(RequestListener listener) {
            request.listener = listener;
            return this;
        }

        public HttpRequestBuilder setCallback(RequestListener listener) {
            return callback(listener);
        }

        public HttpRequestBuilder listener(RequestListener listener) {
            return callback(listener);
        }

        public HttpRequestBuilder retryCondition(RetryCondition condition) {
            request.retryCondition = condition;
            return this;
        }

        public HttpRequestBuilder setRetryCondition(RetryCondition condition) {
            return retryCondition(condition);
        }

        /**
         * Attempts after the first, each made while the retry condition asks for one.
         */
        public HttpRequestBuilder retryCount(int count) {
            request.retryCount = count;
            return this;
        }

        public HttpRequestBuilder retry(int count) {
            return retryCount(count);
        }

        public HttpRequestBuilder maxRetryCount(int count) {
            return retryCount(count);
        }

        public HttpRequestBuilder setMaxRetry(int count) {
            return retryCount(count);
        }

        public HttpRequestBuilder setRetry(boolean enabled) {
            // false turns retries off even when a condition and a count are set.
            request.retryEnabled = enabled;
            return this;
        }

        public HttpRequestBuilder setRetryEnabled(boolean enabled) {
            return setRetry(enabled);
        }

        /**
         * Despite its general name, enabled() only switches retries.
         */
        public HttpRequestBuilder enabled(boolean enabled) {
            return setRetry(enabled);
        }

        public HttpRequestBuilder async(boolean async) {
            request.async = async;
            return this;
        }

        public HttpRequestBuilder setAsync(boolean async) {
            return async(async);
        }

        public HttpRequestBuilder callbackOnMainThread(boolean mainThread) {
            // false makes onStart and onResponse run on whatever thread runs the request.
            request.callbackOnMainThread = mainThread;
            return this;
        }

        public HttpRequestBuilder header(String name, String value) {
            // A second header with the same name replaces the earlier value, since headers is a
            // map.
            request.headers.put(name, value);
            return this;
        }

        /**
         * A form field; sent as a text part beside the file of an upload.
         */
        public HttpRequestBuilder param(String name, Object value) {
            // A repeated name replaces the earlier value but keeps its first position, as
            // LinkedHashMap does on re-insertion.
            request.params.put(name, value);
            return this;
        }

        public HttpRequestBuilder addParam(String name, Object value) {
            return param(name, value);
        }

        /**
         * An object of the caller's, handed back by getParameter().
         */
        public HttpRequestBuilder param(Object parameter) {
            // This overload takes a single object and is unrelated to the params map.
            request.parameter = parameter;
            return this;
        }

        public HttpRequestBuilder setExtra(Object extra) {
            request.extra = extra;
            return this;
        }

        public HttpRequestBuilder type(RequestType type) {
            request.type = type;
            return this;
        }

        public HttpRequestBuilder requestType(RequestType type) {
            return type(type);
        }

        public HttpRequestBuilder file(File file) {
            // The file an UploadFile request sends, read back through getUploadFile.
            request.file = file;
            return this;
        }

        public HttpRequestBuilder fileKey(String fileKey) {
            request.fileKey = fileKey;
            return this;
        }

        public HttpRequestBuilder mimeType(String mimeType) {
            request.mimeType = mimeType;
            return this;
        }

        public HttpRequestBuilder contentType(String mimeType) {
            return mimeType(mimeType);
        }

        public HttpRequestBuilder saveTo(File file) {
            // DownloadHandler calls length() on this file, so a download needs a non-null save
            // file.
            request.saveTo = file;
            return this;
        }

        /**
         * A download then goes on from the bytes already in the file.
         */
        public HttpRequestBuilder setResumable(boolean resumable) {
            // Resuming also needs the server to answer 206; any other success status makes the
            // file be rewritten.
            request.resumable = resumable;
            return this;
        }

        /**
         * getData() then gives the envelope's data instead of the whole answer.
         */
        public HttpRequestBuilder parseResponse(boolean parse) {
            request.parseResponse = parse;
            return this;
        }

        public HttpRequestBuilder rawResponse(boolean raw) {
            // Inverse of parseResponse: rawResponse(true) clears the flag.
            return parseResponse(!raw);
        }

        // Flags the screens set that change nothing here: HeaderInterceptor adds the common
        // headers to every request, LoggingInterceptor logs every call, nothing is cached, and
        // the screens show their own loading views.
        public HttpRequestBuilder needAuth(boolean on) {
            return this;
        }

        public HttpRequestBuilder addHeaders(boolean on) {
            return this;
        }

        public HttpRequestBuilder useHeader(boolean on) {
            return this;
        }

        public HttpRequestBuilder external(boolean on) {
            return this;
        }

        public HttpRequestBuilder printLog(boolean on) {
            return this;
        }

        public HttpRequestBuilder enableLog(boolean on) {
            return this;
        }

        public HttpRequestBuilder setSilent(boolean on) {
            return this;
        }

        public HttpRequestBuilder setCacheable(boolean on) {
            return this;
        }

        public HttpRequestBuilder useTag(boolean on) {
            return this;
        }

        public HttpRequestBuilder flag(boolean on) {
            return this;
        }

        public HttpRequestBuilder setShowLoading(boolean on) {
            return this;
        }

        public HttpRequestBuilder setShowProgress(boolean on) {
            return this;
        }

        public HttpRequestBuilder showLoading(boolean on) {
            return this;
        }

        public HttpRequestBuilder setCancelable(boolean on) {
            return this;
        }
    }
}
