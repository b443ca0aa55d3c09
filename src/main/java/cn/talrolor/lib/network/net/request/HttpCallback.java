package cn.talrolor.lib.network.net.request;

import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.HttpResponse;

/**
 * 请求回调. Callers override the answer under one of four names; each one hands on to the next,
 * so whichever is overridden runs once.
 */
public abstract class HttpCallback implements RequestListener {

    @Override
    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        onComplete(request, response);
    }

    public void onComplete(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        onFinished(request, response);
    }

    public void onFinished(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        onSuccess(request, response);
    }

    public void onSuccess(@NonNull HttpRequest request, @NonNull HttpResponse response) {
    }
}
