/*
 * Keeps upload grants, stored files, privacy flags and read tickets in static maps behind the
 * class lock. requestToken registers each file's key under a grant, and upload or put stores bytes
 * only for a key of an unfinished grant whose md5 equals the declared fileHash. finish marks the
 * grant done once every key is stored, and download serves stored files, private ones only with a
 * ticket from privateUrl.
 */
package portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The portal's resource storage (upload-push-contacts). An upload asks for a token
 * (/resource/addResources: each file gets its key and id, the answer says where to put it), puts the
 * file there (the local storage's /localoss/uploadFile with that token, or, while {@link #aliOss}
 * is set, the OSS-like bucket at PUT /oss/{bucket}/{key} signed with the STS credentials the token
 * gave), and tells the portal (/resource/finishUpload). A file is kept only when its md5 is the one
 * declared. Kept files are served at /localoss/files/{key}; a private one only with the ticket of a
 * read address from /resource/getPrivateAccessUrl. The resource service answers {"success",
 * "errorMsg", ...}; the read address comes in the portal's envelope.
 */
public class Resources {

    public static final String BUCKET = "portal-oss";
    /**
     * Test code only: token answers send the upload to the OSS-like bucket.
     */
    public static volatile boolean aliOss;

    private static class Grant {
        final List<JSONObject> resources = new ArrayList<>();
        final String securityToken = uuid();
        final String accessKeyId = "STS." + uuid();
        final String accessKeySecret = uuid();
        boolean finished;
    }

    private static final Map<String, Grant> GRANTS = new HashMap<>();
    private static final Map<String, byte[]> OBJECTS = new HashMap<>();
    private static final Map<String, Boolean> PRIVATE = new HashMap<>();
    private static final Map<String, String> TICKETS = new HashMap<>();
    private static int resourceIds;

    /**
     * A kept file by its key, or null.
     */
    public static synchronized byte[] object(String key) {
        return OBJECTS.get(key);
    }

    static void requestToken(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject parameter = PortalServer.json(exchange);
        JSONArray resources = parameter.getJSONArray("resources");
        if (resources == null || resources.isEmpty()) {
            answer(exchange, false, "没有资源", null);
            return;
        }
        boolean isPrivate = parameter.getIntValue("resourceType") == 2;
        Grant grant = new Grant();
        String serverToken = uuid();
        synchronized (Resources.class) {
            for (int i = 0; i < resources.size(); i++) {
                JSONObject resource = resources.getJSONObject(i);
                String key = parameter.getString("resourcePath") + "/" + (isPrivate ? "private" : "public") + "/"
                        + resource.getString("ownerId") + "/" + resource.getString("fileName");
                resource.put("resourceUrl", key);
                resource.put("resourceId", "r" + ++resourceIds);
                PRIVATE.put(key, isPrivate);
                grant.resources.add(resource);
            }
            GRANTS.put(serverToken, grant);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("serverToken", serverToken);
        answer.put("resources", grant.resources);
        Map<String, Object> oss = new LinkedHashMap<>();
        oss.put("securityToken", grant.securityToken);
        if (aliOss) {
            answer.put("ossType", 1);
            oss.put("accessKeyId", grant.accessKeyId);
            oss.put("accessKeySecret", grant.accessKeySecret);
            oss.put("rootUrl", host() + "/oss");
            oss.put("bucketName", BUCKET);
            answer.put("aliOSSResult", oss);
        } else {
            answer.put("ossType", 0);
            oss.put("rootUrl", "http://" + host() + "/localoss/files");
            answer.put("localOSSResult", oss);
        }
        answer(exchange, true, null, answer);
    }

    /**
     * The local storage: multipart path, type, token and the file.
     */
    static void upload(HttpExchange exchange, PortalState state) throws IOException {
        Map<String, byte[]> parts = parts(exchange);
        String error = store(text(parts.get("token")), text(parts.get("path")), parts.get("file"));
        answer(exchange, error == null, error, null);
    }

    /**
     * The OSS-like bucket: PUT /oss/{bucket}/{key}.
     */
    static void put(HttpExchange exchange, PortalState state) throws IOException {
        String resource = exchange.getRequestURI().getPath().substring("/oss".length());
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Grant grant = grant(token);
        String error = "InvalidAccessKeyId";
        // The string checked here always has an empty Content-MD5 slot and only the
        // x-oss-security-token header. A request that sends Content-MD5 or other x-oss- headers
        // therefore fails in this stub, unlike OSS, which signs those too.
        if (grant != null && authorization.equals("OSS " + grant.accessKeyId + ":" + sign(grant.accessKeySecret,
                "PUT\n\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + exchange.getRequestHeaders().getFirst("Date") + "\nx-oss-security-token:" + token + "\n" + resource))) {
            error = !resource.startsWith("/" + BUCKET + "/") ? "NoSuchBucket"
                    : store(token, resource.substring(BUCKET.length() + 2), PortalServer.read(exchange));
        } else if (grant != null) {
            error = "SignatureDoesNotMatch";
        }
        if (error == null) {
            // The ETag is the lowercase hex md5, while OSS gives it in uppercase hex.
            exchange.getResponseHeaders().set("ETag", "\"" + md5(object(resource.substring(BUCKET.length() + 2))) + "\"");
            exchange.sendResponseHeaders(200, -1);
        } else {
            // Every error gets status 403 here, unlike OSS, which answers NoSuchBucket with 404
            // and InvalidDigest with 400.
            send(exchange, 403, "application/xml", ("<Error><Code>" + error + "</Code><RequestId>" + uuid()
                    + "</RequestId><HostId>" + host() + "</HostId></Error>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The upload is finished when every file of its token is kept.
     */
    static void finish(HttpExchange exchange, PortalState state) throws IOException {
        String serverToken = PortalServer.json(exchange).getString("serverToken");
        synchronized (Resources.class) {
            Grant grant = GRANTS.get(serverToken);
            boolean done = grant != null;
            for (int i = 0; done && i < grant.resources.size(); i++) {
                done = OBJECTS.containsKey(grant.resources.get(i).getString("resourceUrl"));
            }
            if (done) {
                grant.finished = true;
            }
            answer(exchange, done, done ? null : "文件未上传", null);
        }
    }

    /**
     * A read address for a kept file, by its key or its file name.
     */
    static void privateUrl(HttpExchange exchange, PortalState state) throws IOException {
        String name = PortalServer.json(exchange).getString("name");
        String found = null;
        String ticket = uuid();
        synchronized (Resources.class) {
            for (String key : OBJECTS.keySet()) {
                if (name != null && (key.equals(name) || key.endsWith("/" + name))) {
                    found = key;
                    TICKETS.put(ticket, key);
                }
            }
        }
        if (found == null) {
            PortalServer.reply(exchange, 1, "文件不存在", null);
        } else {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("accessUrl", "http://" + host() + "/localoss/files/" + found + "?ticket=" + ticket);
            PortalServer.reply(exchange, 0, "成功", data);
        }
    }

    static void download(HttpExchange exchange, PortalState state) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/localoss/files/".length());
        String query = exchange.getRequestURI().getQuery();
        byte[] data;
        synchronized (Resources.class) {
            data = OBJECTS.get(key);
            if (data != null && PRIVATE.get(key)
                    && (query == null || !key.equals(TICKETS.get(query.replaceFirst("^ticket=", ""))))) {
                data = null;
            }
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            send(exchange, 200, "application/octet-stream", data);
        }
    }

    /**
     * Keeps a file of the token's grant under its key; the error, or null.
     */
    private static synchronized String store(String token, String key, byte[] data) {
        Grant grant = grant(token);
        if (grant == null) {
            return "InvalidAccessKeyId";
        }
        for (JSONObject resource : grant.resources) {
            if (resource.getString("resourceUrl").equals(key)) {
                if (data == null || !md5(data).equalsIgnoreCase(resource.getString("fileHash"))) {
                    return "InvalidDigest";
                }
                OBJECTS.put(key, data);
                return null;
            }
        }
        return "AccessDenied";
    }

    private static synchronized Grant grant(String securityToken) {
        for (Grant grant : GRANTS.values()) {
            if (grant.securityToken.equals(securityToken) && !grant.finished) {
                return grant;
            }
        }
        return null;
    }

    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String body = new String(PortalServer.read(exchange), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
            int blank = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (blank > 0 && name.find() && name.start() < blank && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(blank + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, boolean success, String errorMsg, Map<String, Object> fields)
            throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        answer.put("errorMsg", errorMsg);
        if (fields != null) {
            answer.putAll(fields);
        }
        send(exchange, 200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String host() {
        return System.getProperty("app.host", "127.0.0.1:3784");
    }

    private static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
