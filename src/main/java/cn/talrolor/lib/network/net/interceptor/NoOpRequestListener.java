/*
 * A RequestListener whose start and response callbacks do nothing and whose retry check always
 * returns false, for callers that must supply a listener but want no side effects.
 */
package cn.talrolor.lib.network.net.interceptor;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.request.RequestListener;

public class NoOpRequestListener implements RequestListener
{
    @Override
    @WorkerThread
    public void onStart(@NonNull HttpRequest request) {
    }

    @Override
    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
    }

    @WorkerThread
    public boolean shouldRetry(@NonNull HttpRequest request) {
        return false;
    }
}
