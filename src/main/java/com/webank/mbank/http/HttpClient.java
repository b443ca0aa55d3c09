/*
 * Holds one lazily built OkHttp client and a mutable Config of timeouts, logging, base URL and
 * default headers. get and post create HttpCall objects, which call back into okHttp, resolve and
 * headers when executed. Changing the timeouts or logging drops the built client, so the next call
 * builds it again with the new values.
 */
package com.webank.mbank.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * WeBank 的 HTTP 客户端, 基于 OkHttp: 相对地址按 baseUrl 解析, 应答 JSON 转成回调声明的类型.
 */
public class HttpClient {

    private final Config config = new Config();
    private OkHttpClient okHttpClient;

    public Config config() {
        return config;
    }

    public HttpCall get(String url) {
        return new HttpCall(this, "GET", url);
    }

    public HttpCall post(String url) {
        return new HttpCall(this, "POST", url);
    }

    public HttpCall newRequest(String url) {
        return post(url);
    }

    /**
     * Synchronized so concurrent calls build the client only once; it is rebuilt only after
     * Config.timeout or Config.log cleared it.
     */
    synchronized OkHttpClient okHttp() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(config.readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(config.writeTimeout, TimeUnit.SECONDS);
            // Logging is added only when a level was set.
            if (config.logLevel != null) {
                builder.addInterceptor(new LoggingInterceptor(config.logLevel, config.logger));
            }
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    HttpUrl resolve(String url) {
        // An absolute URL is used as given. A relative one is resolved against baseUrl by URL
        // rules, so a path starting with / replaces the base path instead of extending it.
        HttpUrl absolute = HttpUrl.parse(url);
        if (absolute == null) {
            HttpUrl base = HttpUrl.parse(config.baseUrl);
            absolute = base == null ? null : base.resolve(url);
        }
        if (absolute == null) {
            // Thrown when baseUrl is unset or invalid, and when resolution fails.
            throw new IllegalArgumentException("bad url: " + url);
        }
        return HttpUrl.parse(local(absolute.toString()));
    }

    Map<String, String> headers() {
        return config.headers;
    }

    /**
     * 本机联调: 系统属性 app.host(如 127.0.0.1:3784)设置后, WeBank 的各个主机换成该主机的下一个端口
     * (3785), 路径与参数不变.
     */
    public static String local(String url) {
        String host = System.getProperty("app.host");
        HttpUrl parsed = HttpUrl.parse(url);
        if (host == null || host.isEmpty() || parsed == null) {
            return url;
        }
        HttpUrl local = HttpUrl.parse("http://" + host);
        if (local == null) {
            return url;
        }
        // Every URL that parses is rewritten to http, whatever its original host. When app.host
        // has no port, HttpUrl uses 80 for http, so the target port becomes 81.
        return parsed.newBuilder().scheme("http").host(local.host()).port(local.port() + 1).build().toString();
    }

    /**
     * Inner class, so its setters can clear the enclosing client's okHttpClient.
     */
    public class Config {
        /**
         * Each timeout defaults to 14 seconds.
         */
        private long connectTimeout = 14;
        private long readTimeout = 14;
        private long writeTimeout = 14;
        private LoggingInterceptor.Level logLevel;
        private LoggingInterceptor.Logger logger;
        private String baseUrl;
        /**
         * Insertion-ordered; putting a name that is already present replaces its value, so each
         * header is sent once.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        /**
         * 连接、读、写超时, 单位秒.
         */
        public Config timeout(long connect, long read, long write) {
            connectTimeout = connect;
            readTimeout = read;
            writeTimeout = write;
            // Calls already enqueued keep using the old client.
            okHttpClient = null;
            return this;
        }

        public Config log(LoggingInterceptor.Level level, LoggingInterceptor.Logger logger) {
            logLevel = level;
            this.logger = logger;
            okHttpClient = null;
            return this;
        }

        /**
         * 默认请求头.
         */
        public Config applyDefaults() {
            headers.put("User-Agent", "WeHttp");
            return this;
        }

        /**
         * Read on every resolve, so a change takes effect without rebuilding the client.
         */
        public Config baseUrl(String url) {
            baseUrl = url;
            return this;
        }

        public Config header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
