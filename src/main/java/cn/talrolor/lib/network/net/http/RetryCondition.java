package cn.talrolor.lib.network.net.http;

/**
 * Asked after each attempt, on the thread that runs the request, while retries are left.
 */
public interface RetryCondition {
    boolean shouldRetry(HttpResponse response);
}
