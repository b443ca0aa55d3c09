package cn.talrolor.lib.network.net.request;

import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.HttpResponse;

import java.util.Map;

/**
 * 请求监听. onStart and onResponse run on the main thread unless the request says otherwise;
 * onIntercept and onProgress run on the thread that sends.
 */
public interface RequestListener {

    default void onStart(@NonNull HttpRequest request) {
    }

    /**
     * Called before each send with the request's own headers, which it may change; false drops the
     * request.
     */
    default boolean onIntercept(@NonNull HttpRequest request, @NonNull Map<String, Object> headers) {
        return true;
    }

    default void onProgress(long transferred, long total) {
    }

    void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response);
}
