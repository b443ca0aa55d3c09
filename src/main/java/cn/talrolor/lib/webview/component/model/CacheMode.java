/*
 * Cache modes; WebViewConfig.getCacheMode always returns LOAD_DEFAULT.
 */
package cn.talrolor.lib.webview.component.model;

/**
 * 缓存模式
 */
public enum CacheMode {
    LOAD_CACHE_ELSE_NETWORK, LOAD_CACHE_ONLY, LOAD_DEFAULT, LOAD_NORMAL, LOAD_NO_CACHE
}
