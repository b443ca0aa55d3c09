/*
 * Copies cookie names and values from the process-wide default CookieHandler into a new map, when
 * that handler is a java.net.CookieManager.
 */
package cn.talrolor.lib.util.cookie;

import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务端通过 HTTP 客户端设置的 Cookie.
 */
public class CookieUtils {

    /**
     * 读取 HTTP 客户端使用的进程级 CookieHandler(java.net.CookieManager)中未过期的 Cookie, 未设置时为空.
     */
    public static Map<String, String> getCookies(Context context) {
        Map<String, String> cookies = new HashMap<>();
        CookieHandler handler = CookieHandler.getDefault();
        if (handler instanceof CookieManager) {
            for (HttpCookie cookie : ((CookieManager) handler).getCookieStore().getCookies()) {
                // Names are keys, so when two domains set the same name, the later cookie in the
                // store's list wins.
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        return cookies;
    }
}
