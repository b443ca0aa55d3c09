/*
 * Holds WebView settings built once through Builder. The user agent suffix, cookie domain and
 * pairs, download callback and zoom level can be set; the other getters return fixed values.
 * Builder fills one private instance, and build returns that same instance rather than a copy, so
 * setters called after build still change it.
 */
package cn.talrolor.lib.webview.component.model;

import cn.talrolor.lib.webview.component.download.DownloadCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WebView全局配置, 由WebViewNode构建后注册到WebViewRegistry
 */
public class WebViewConfig {
    private String userAgentSuffix;
    private String cookieDomain;
    private DownloadCallback downloadCallback;
    /**
     * Insertion order is kept; putCookie with an existing key replaces the value but keeps the
     * key's first position.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();
    /**
     * Stays MEDIUM unless Builder.setZoomLevel sets another value, which may be null.
     */
    private ZoomLevel zoomLevel = ZoomLevel.MEDIUM;

    /**
     * Private, so Builder is the only way to obtain an instance.
     */
    private WebViewConfig() {
    }

    /**
     * @return 追加在WebView默认UA之后的部分
     */
    public String getUserAgentSuffix() {
        return userAgentSuffix;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    /**
     * @return 写入cookieDomain的Cookie
     */
    public Map<String, String> getCookies() {
        // The live map is returned, so callers that modify it change this config.
        return cookies;
    }

    public DownloadCallback getDownloadCallback() {
        return downloadCallback;
    }

    public ZoomLevel getZoomLevel() {
        return zoomLevel;
    }

    /**
     * This getter and the ones after it return constants that no Builder method can change.
     */
    public boolean isLoadImages() {
        return true;
    }

    public boolean isBlockNetworkImage() {
        return false;
    }

    public boolean isAllowFileAccess() {
        return true;
    }

    public boolean isUseWideViewPort() {
        return true;
    }

    /**
     * @return 0表示WebView的默认缩放
     */
    public int getInitialScale() {
        return 0;
    }

    public boolean isLoadWithOverviewMode() {
        return false;
    }

    public boolean isBuiltInZoomControls() {
        return false;
    }

    public boolean isPluginEnabled() {
        return false;
    }

    public boolean isJavaScriptCanOpenWindows() {
        return true;
    }

    public boolean isDatabaseEnabled() {
        return true;
    }

    public boolean isHorizontalScrollbarOverlay() {
        return false;
    }

    public boolean isScrollBarFadingEnabled() {
        return true;
    }

    public CacheMode getCacheMode() {
        return CacheMode.LOAD_DEFAULT;
    }

    public LayoutAlgorithm getLayoutAlgorithm() {
        return LayoutAlgorithm.NARROW_COLUMNS;
    }

    public static class Builder {
        /**
         * Created together with the builder; every setter writes straight into it.
         */
        private final WebViewConfig config = new WebViewConfig();

        /**
         * @param userAgent 追加在WebView默认UA之后
         */
        public Builder setUserAgent(String userAgent) {
            config.userAgentSuffix = userAgent;
            return this;
        }

        public Builder setCookieDomain(String cookieDomain) {
            config.cookieDomain = cookieDomain;
            return this;
        }

        public Builder setDownloadCallback(DownloadCallback downloadCallback) {
            config.downloadCallback = downloadCallback;
            return this;
        }

        public Builder putCookie(String key, String value) {
            config.cookies.put(key, value);
            return this;
        }

        public Builder setZoomLevel(ZoomLevel zoomLevel) {
            config.zoomLevel = zoomLevel;
            return this;
        }

        /**
         * Every call returns the same object, however many times build is called.
         */
        public WebViewConfig build() {
            return config;
        }
    }
}
