/*
 * One HttpClient shared across the process by the OCR code, so its base URL and csrfToken header
 * apply to every call; bodyRequest and create build POSTs, and request builds a GET.
 */
package com.webank.mbank.http;

/**
 * OCR 共用的客户端: 登录后带上 csrfToken 请求头.
 */
public class HttpRequests {

    private static final HttpClient CLIENT = new HttpClient();

    public static HttpClient client() {
        return CLIENT;
    }

    public static HttpCall bodyRequest(String url) {
        return CLIENT.post(url);
    }

    public static HttpCall request(String url) {
        return CLIENT.get(url);
    }

    public static HttpCall create(String url) {
        return CLIENT.post(url);
    }
}
