package portal;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the portal's version and config service: the app's latest release
 * ({@code /api/app/user-version/getAppUserVersion}, its APK at {@code /apk/<versionName>.apk}), the common config
 * ({@code /api/common.config}) and the config directory the app keeps in step by md5 lists
 * ({@code <config domain>/ali-test-1/business/shared/}: {@code dir.config}, {@code <dir>/dir.config},
 * {@code <path>.config}). The lists are computed from the config files it holds.
 */
public class ConfigHandlers {

    static final String CONFIG_PATH = "/ali-test-1/business/shared/";
    private static final String LIST = "dir.config";
    private static final String EXTENSION = ".config";
    private static final String COMMON = "huiqian/common.config";

    /**
     * The config files, by path under the config directory ("huiqian/common.config").
     */
    private static final Map<String, String> files = new TreeMap<>();
    private static Release release;

    static {
        files.put(COMMON, "{}");
    }

    private static class Release {
        int versionCode;
        String versionName;
        String title;
        String notes;
        boolean force;
        byte[] apk;
    }

    /**
     * Publishes a release; its APK is a small file the stand-in makes.
     */
    public static synchronized void publish(int versionCode, String versionName, String title, String notes, boolean force) {
        Release r = new Release();
        r.versionCode = versionCode;
        r.versionName = versionName;
        r.title = title;
        r.notes = notes;
        r.force = force;
        byte[] line = ("release " + versionName + " (" + versionCode + ")\n").getBytes(StandardCharsets.UTF_8);
        r.apk = new byte[32 * 1024];
        for (int i = 0; i < r.apk.length; i++) {
            r.apk[i] = line[i % line.length];
        }
        release = r;
    }

    /**
     * Puts or replaces a config file ("huiqian/common.config", "ca/sanwei.config").
     */
    public static synchronized void putConfig(String path, String content) {
        files.put(path, content);
    }

    /**
     * The latest release as data[0] when there is one; needUpdate compares it with the versionCode header
     * that the app sends with every request.
     */
    static void appUserVersion(HttpExchange exchange, PortalState state) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("versionCode");
        int installed = header != null && header.matches("\\d+") ? Integer.parseInt(header) : 0;
        List<Object> data = new ArrayList<>();
        synchronized (ConfigHandlers.class) {
            if (release != null) {
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("versionCode", release.versionCode);
                version.put("versionName", release.versionName);
                version.put("versionTitle", release.title);
                version.put("versionContent", release.notes);
                version.put("versionUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apk/"
                        + release.versionName + ".apk");
                version.put("needUpdate", release.versionCode > installed);
                version.put("forceUpdate", release.force);
                version.put("showUpdate", false);
                version.put("isForceUpdating", release.force ? 1 : 0);
                data.add(version);
            }
        }
        PortalServer.reply(exchange, 0, "成功", data);
    }

    static void commonConfig(HttpExchange exchange, PortalState state) throws IOException {
        String content;
        synchronized (ConfigHandlers.class) {
            content = files.get(COMMON);
        }
        send(exchange, content == null ? null : content.getBytes(StandardCharsets.UTF_8));
    }

    static void configDirectory(HttpExchange exchange, PortalState state) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(CONFIG_PATH.length());
        String content;
        synchronized (ConfigHandlers.class) {
            if (path.equals(LIST)) {
                content = list("");
            } else if (path.endsWith("/" + LIST)) {
                content = list(path.substring(0, path.length() - LIST.length() - 1));
            } else {
                content = files.get(path);
            }
        }
        send(exchange, content == null ? null : content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The md5 list of a directory ("" for the root): {"files":{name without extension: md5 of the file},
     * "dirs":{sub directory: md5 of its list}}; the root lists its files and sub directories, a sub directory its files.
     */
    private static String list(String dir) {
        String prefix = dir.isEmpty() ? "" : dir + "/";
        Map<String, String> fileMd5s = new TreeMap<>();
        Map<String, String> dirMd5s = new TreeMap<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            String name = file.getKey();
            if (!name.startsWith(prefix) || !name.endsWith(EXTENSION)) {
                continue;
            }
            name = name.substring(prefix.length());
            int slash = name.indexOf('/');
            if (slash < 0) {
                fileMd5s.put(name.substring(0, name.length() - EXTENSION.length()), md5(file.getValue()));
            } else if (dir.isEmpty()) {
                dirMd5s.put(name.substring(0, slash), "");
            }
        }
        for (Map.Entry<String, String> sub : dirMd5s.entrySet()) {
            sub.setValue(md5(list(sub.getKey())));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("files", fileMd5s);
        json.put("dirs", dirMd5s);
        return JSON.toJSONString(json);
    }

    /**
     * The release's APK, a byte range when asked for one ("bytes=from-" or "bytes=from-to").
     */
    static void apk(HttpExchange exchange, PortalState state) throws IOException {
        byte[] apk;
        synchronized (ConfigHandlers.class) {
            boolean named = release != null && exchange.getRequestURI().getPath().equals("/apk/" + release.versionName + ".apk");
            apk = named ? release.apk : null;
        }
        if (apk == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-\\d*")) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            send(exchange, apk);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int from = Integer.parseInt(bounds[0]);
        int to = bounds[1].isEmpty() ? apk.length - 1 : Math.min(Integer.parseInt(bounds[1]), apk.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
        exchange.sendResponseHeaders(206, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(Arrays.copyOfRange(apk, from, to + 1));
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
