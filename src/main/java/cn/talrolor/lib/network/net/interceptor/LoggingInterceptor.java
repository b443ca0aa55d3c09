/*
 * Logs each request's method and URL before it is sent, then logs the URL, elapsed time and HTTP
 * status code once the rest of the chain returns.
 */
package cn.talrolor.lib.network.net.interceptor;

import android.support.annotation.WorkerThread;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class LoggingInterceptor implements Interceptor
{
    @Override
    @WorkerThread
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
        long nbegin = System.nanoTime();
        Request request = chain.request();
        Logger.info(LogModule.NETWORK, "Sending [%s] request [%s]", request.method(), request.url());
        // If proceed throws, the exception propagates and the second log line is never written.
        Response response = chain.proceed(request);

        // Elapsed nanoseconds divided by 1e6 give milliseconds to one decimal, so 12,345,678 ns
        // becomes "12.3ms".
        String took = String.format("%.1fms", (System.nanoTime() - nbegin)/1e6);
        Logger.info(LogModule.NETWORK, "TakeTime Received response for [%s] in [%s] responseCode: [%s]", request.url(), took, String.valueOf(response.code()));
        return response;
    }
}
