/*
 * Adds headers from a process-wide list of registered providers to each outgoing OkHttp request.
 * Callers register HeaderProvider instances through the static add method. On each intercepted
 * call the providers are queried in registration order and their maps are merged. The merged pairs
 * are then set on a copy of the request before it continues down the chain.
 */
package cn.talrolor.lib.network.net.interceptor;

import android.support.annotation.WorkerThread;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderInterceptor implements Interceptor
{
    /**
     * Shared by all interceptor instances; both the add and the collect paths lock on this list
     * itself.
     */
    static private final List<HeaderProvider> providers = new ArrayList<HeaderProvider>();

    static public void addProvider(HeaderProvider provider) {
        synchronized (providers) {
            providers.add(provider);
        }
    }

    // 合并所有提供者的请求头
    static private Map<String, String> collectHeaders() {
        synchronized (providers) {
            Map<String, String> hdrs = new HashMap<String, String>();

            for (HeaderProvider prd : providers) {
                Map<String, String> hdr = prd.getHeaders();

                // Null or empty maps are skipped. When two providers give the same key, the later
                // one overwrites the earlier, so two providers both giving "Token" leave the
                // second one's value.
                if (hdr != null && hdr.size() > 0) {
                    hdrs.putAll(hdr);
                }
            }

            return hdrs;
        }
    }

    @Override
    @WorkerThread
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
        Request reqOrig = chain.request();

        if (reqOrig == null) {
            return null;
        }

        Request.Builder reqBuilder = reqOrig.newBuilder();
        Map<String, String> headers = collectHeaders();

        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header() replaces any value of the same name already on the request instead of
            // adding a second one.
            reqBuilder.header(header.getKey(), header.getValue());
        }

        return chain.proceed(reqBuilder.build());
    }
}
