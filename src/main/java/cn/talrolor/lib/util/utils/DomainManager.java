/*
 * Resolves the host strings used to build API, H5, image, config and cookie URLs, and recognises
 * H5 login URLs. Each getter reads a value saved by its setter in SharedPrefs and falls back to a
 * compiled-in default when that value is empty. It then passes the result through local(), which
 * can swap the host for the app.host system property. The URL builders hand the schema, that host
 * and a path to StringUtils.concat. SharedPrefs is reached through the context from
 * AppContextHolder, so every getter and setter needs it available.
 */
package cn.talrolor.lib.util.utils;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.text.StringUtils;

@Keep
public class DomainManager {

    private final static String KEY_DOMAIN_API = "domain_api";
    private final static String KEY_DOMAIN_H5 = "domain_h5";
    private final static String KEY_DOMAIN_IMAGE = "domain_image";
    private final static String KEY_DOMAIN_CONFIG = "domain_config";
    private final static String KEY_DOMAIN_COOKIE = "domain_cookie";


    private static final String PATH_LOGIN = "/login?wv_immersive=true";
    /**
     * Exact hash-fragment paths treated as login pages; a fragment such as "#/login/" or
     * "#/login/extra" does not match.
     */
    private static final List<String> LOGIN_PATHS = new ArrayList<>();

    static {
        LOGIN_PATHS.add("#/login");
        LOGIN_PATHS.add("#/login/code");
    }

    public static boolean isLoginUrl(String url) {
        int firstIndex = url.indexOf("#");
        int endIndex = url.indexOf("?", firstIndex);
        if (endIndex <= 0) endIndex = url.length();
        if (firstIndex > 0 && endIndex > 0) {
            String path = url.substring(firstIndex, endIndex);
            if (LOGIN_PATHS.contains(path)) return true;
        }
        return false;
    }

    public static String getH5LoginUrl() {
        return getH5Url(PATH_LOGIN);
    }

    /**
     * 本机联调: 设置系统属性 app.host(如 127.0.0.1:3784)后, 所有域名的主机部分都换成它.
     */
    private static String local(String domain) {
        String host = System.getProperty("app.host");
        if (StringUtils.isEmpty(host) || domain == null) {
            return domain;
        }
        int path = domain.indexOf('/');
        return path < 0 ? host : host + domain.substring(path);
    }

    /**
     * Static fields initialise in textual order, so ApiDomain must stay above the fields built
     * from it. These defaults capture app.host as it was when the class loaded.
     */
    public static String ApiDomain = local("203.0.113.10:3784");
    public static String defaultApiDomain = ApiDomain + "/api/app";
    public static String defaultH5Domain = ApiDomain + "/uiview/#";
    public static String defaultImageDomain = local("image.domain.example");
    public static String defaultConfigDomain = local("config.domain.example");
    public static String defaultCookieDomain = local(".domain.example");
    private static final String DEFAULT_SCHEMA = "http://";
    public static String defaultUserAgent = "sample-app/android";
    /**
     * HUIHOST and settingFile are built from ApiDomain directly, so a domain saved with
     * setApiDomain does not change them.
     */
    public static String HUIHOST = "http://" + ApiDomain;
    public static String settingFile = HUIHOST + "/api/common.config";

    public static String getUserAgent() {
        return defaultUserAgent;
    }

    /**
     * H5主域名
     */
    public static void setH5Domain(String h5Domain) {
        // Stores the value as given, with no trimming or checking; local() is applied only when it
        // is read back.
        SharedPrefs.getInstance(AppContextHolder.getContext()).putString(KEY_DOMAIN_H5, h5Domain);
    }

    public static String getH5Domain() {
        String domain = SharedPrefs.getInstance(AppContextHolder.getContext()).getString(KEY_DOMAIN_H5, null);
        // When StringUtils.isEmpty reports the saved value empty, defaultH5Domain is used instead;
        // the other four getters follow the same pattern.
        return local(StringUtils.isEmpty(domain) ? defaultH5Domain : domain);
    }

    public static String getH5Url(String path) {
        return StringUtils.concat(new String[]{DEFAULT_SCHEMA, getH5Domain(), path});
    }

    /**
     * Api主域名
     */
    public static void setApiDomain(String apiDomain) {
        SharedPrefs.getInstance(AppContextHolder.getContext()).putString(KEY_DOMAIN_API, apiDomain);
    }

    public static String getApiDomain() {
        String domain = SharedPrefs.getInstance(AppContextHolder.getContext()).getString(KEY_DOMAIN_API, null);
        return local(StringUtils.isEmpty(domain) ? defaultApiDomain : domain);
    }

    public static String getApiUrl(String path) {
        return StringUtils.concat(new String[]{DEFAULT_SCHEMA, getApiDomain(), path});
    }

    /**
     * Image主域名
     */
    public static void setImageDomain(String imageDomain) {
        SharedPrefs.getInstance(AppContextHolder.getContext()).putString(KEY_DOMAIN_IMAGE, imageDomain);
    }

    public static String getImageDomain() {
        String domain = SharedPrefs.getInstance(AppContextHolder.getContext()).getString(KEY_DOMAIN_IMAGE, null);
        return local(StringUtils.isEmpty(domain) ? defaultImageDomain : domain);
    }

    public static String getImageUrl(String path) {
        return StringUtils.concat(new String[]{DEFAULT_SCHEMA, getImageDomain(), path});
    }


    /**
     * Config主域名
     */
    public static void setConfigDomain(String configDomain) {
        SharedPrefs.getInstance(AppContextHolder.getContext()).putString(KEY_DOMAIN_CONFIG, configDomain);
    }

    public static String getConfigDomain() {
        String domain = SharedPrefs.getInstance(AppContextHolder.getContext()).getString(KEY_DOMAIN_CONFIG, null);
        return local(StringUtils.isEmpty(domain) ? defaultConfigDomain : domain);
    }

    public static String getConfigUrl(String path) {
        return StringUtils.concat(new String[]{DEFAULT_SCHEMA, getConfigDomain(), path});
    }

    /**
     * cookie作用范围
     */
    public static void setCookieDomain(String cookieDomain) {
        SharedPrefs.getInstance(AppContextHolder.getContext()).putString(KEY_DOMAIN_COOKIE, cookieDomain);
    }


    public static String getCookieDomain() {
        String domain = SharedPrefs.getInstance(AppContextHolder.getContext()).getString(KEY_DOMAIN_COOKIE, null);
        return local(StringUtils.isEmpty(domain) ? defaultCookieDomain : domain);
    }

    public static String getCookieUrl(String path) {
        return StringUtils.concat(new String[]{DEFAULT_SCHEMA, getCookieDomain(), path});
    }

    /**
     * 域名配置
     */
    @Keep
    private static class DomainConfig {
        /**
         * Holds one value per domain kind plus a user agent. toString prints each field in quotes,
         * so an unset field shows as 'null'.
         */
        private String apiDomain;
        private String h5Domain;
        private String imageDomain;
        private String configDomain;
        private String cookieDomain;
        private String userAgent;

        public String getApiDomain() {
            return apiDomain;
        }

        public void setApiDomain(String apiDomain) {
            this.apiDomain = apiDomain;
        }

        public String getH5Domain() {
            return h5Domain;
        }

        public void setH5Domain(String h5Domain) {
            this.h5Domain = h5Domain;
        }

        public String getImageDomain() {
            return imageDomain;
        }

        public void setImageDomain(String imageDomain) {
            this.imageDomain = imageDomain;
        }

        public String getConfigDomain() {
            return configDomain;
        }

        public void setConfigDomain(String configDomain) {
            this.configDomain = configDomain;
        }

        public String getCookieDomain() {
            return cookieDomain;
        }

        public void setCookieDomain(String cookieDomain) {
            this.cookieDomain = cookieDomain;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("DomainConfig{");
            sb.append("apiDomain='").append(apiDomain).append('\'');
            sb.append(", h5Domain='").append(h5Domain).append('\'');
            sb.append(", imageDomain='").append(imageDomain).append('\'');
            sb.append(", configDomain='").append(configDomain).append('\'');
            sb.append(", cookieDomain='").append(cookieDomain).append('\'');
            sb.append(", userAgent='").append(userAgent).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
