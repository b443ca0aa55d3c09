package cn.talrolor.lib.network.net.interceptor;

import android.support.annotation.WorkerThread;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import d.ab;
import d.ad;
import d.v;

import java.io.IOException;

public class LoggingInterceptor implements v
{
    @Override
    @WorkerThread
    public ad intercept(v.a_2 chain) throws IOException
    {
        // Timing spans the whole downstream chain. For example, 12,345,678 ns becomes "12.3ms".
        long nbegin = System.nanoTime();
        ab request = chain.a();
        Logger.info(LogModule.NETWORK, "Sending [%s] request [%s]", request.b(), request.a());
        // If this throws, the exception propagates and no response line is logged.
        ad response = chain.a(request);

        String took = String.format("%.1fms", (System.nanoTime() - nbegin)/1e6);
        Logger.info(LogModule.NETWORK, "TakeTime Received response for [%s] in [%s] responseCode: [%s]", request.a(), took, String.valueOf(response.c()));
        return response;
    }
}
