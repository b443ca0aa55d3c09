/*
 * Request body media types; JSON carries the UTF-8 charset inside its MIME string.
 */
package cn.talrolor.lib.network.net.http;

/**
 * 请求体类型.
 */
public enum ContentType {
    JSON("application/json; charset=utf-8");

    public final String mimeType;

    ContentType(String mimeType) {
        this.mimeType = mimeType;
    }
}
