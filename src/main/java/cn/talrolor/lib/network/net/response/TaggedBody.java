/*
 * Wraps an OkHttp request body so a tag object travels with it. The content type, the length and
 * the writing are all passed on unchanged to the wrapped body.
 */
package cn.talrolor.lib.network.net.response;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body that carries the tag of the request it belongs to.
 */
public class TaggedBody extends RequestBody
{
    private final RequestBody body;
    private final Object tag;

    public TaggedBody(RequestBody body, Object tag) {
        this.body = body;
        this.tag = tag;
    }

    /**
     * RequestBody itself has no tag, so a reader has to cast to TaggedBody to reach this value.
     */
    public Object tag() {
        return tag;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        body.writeTo(sink);
    }
}
