package cn.talrolor.lib.network.net.http;

/**
 * Success: the server answered with a 2xx status; NoResponse: no answer, or one that failed.
 */
public enum ResponseStatus {
    Success, NoResponse
}
