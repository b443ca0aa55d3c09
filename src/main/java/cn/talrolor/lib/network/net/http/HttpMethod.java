package cn.talrolor.lib.network.net.http;

/**
 * 请求方法. The Https forms name the same methods; the url's scheme decides the transport.
 */
public enum HttpMethod {
    HttpGet("GET"), HttpPost("POST"), HttpsGet("GET"), HttpsPost("POST");

    public final String method;

    HttpMethod(String method) {
        this.method = method;
    }
}
