/*
 * Pairs a ContentType with text for a request body. It is built only through create, and both
 * values are final once set.
 */
package cn.talrolor.lib.network.net.http;

/**
 * 文本请求体, 如 JSON.
 */
public class RequestBody {
    private final ContentType contentType;
    private final String content;

    private RequestBody(ContentType contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static RequestBody create(ContentType contentType, String content) {
        return new RequestBody(contentType, content);
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }
}
