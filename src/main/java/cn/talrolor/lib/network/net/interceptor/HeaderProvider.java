/*
 * Supplies header name/value pairs, which HeaderInterceptor reads afresh on every request.
 */
package cn.talrolor.lib.network.net.interceptor;

import java.util.Map;

public interface HeaderProvider
{
    Map<String, String> getHeaders();
}
