/*
 * Null-tolerant string helpers: emptiness and blank checks, joining, trimming and case conversion,
 * plus parsing a URL's query into a map. Most methods treat a null string as empty or return null
 * for it.
 */
package cn.talrolor.lib.util.text;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 空安全的字符串工具.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean hasText(String s) {
        // Unlike isEmpty, a string of only spaces counts as having no text: "  " is not empty but
        // has no text.
        return s != null && s.trim().length() > 0;
    }

    public static boolean isBlank(String s) {
        return !hasText(s);
    }

    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        // Null parts are skipped: join("a", null, "b") gives "ab".
        for (String part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static String concat(String... parts) {
        return join(parts);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * The query parameters of the url, or of the part after '#' for H5 routes.
     */
    public static Map<String, String> getUrlParams(String url) {
        Map<String, String> params = new HashMap<>();
        if (isEmpty(url) || url.indexOf('?') < 0) {
            return params;
        }
        Uri uri = Uri.parse("http://h" + url.substring(url.indexOf('?')));
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
