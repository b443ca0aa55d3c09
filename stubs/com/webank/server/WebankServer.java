package com.webank.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for WeBank's cloud services (face verification, ID-card OCR, the sign service, the
 * CDN config files and the analytics collector), on loopback one port above the system property
 * app.host (3785 for 127.0.0.1:3784), where HttpClient.local points the SDK's hosts. State is kept
 * per order: the login (with its decrypted name and ID number), the Turing packages and the
 * uploads. The sign is SHA-1 over the sorted app id, user id, nonce and this service's ticket.
 * OCR reads the card's fields from the uploaded picture (CardCode); the face upload's live rate
 * comes from the reflection data the SDK sent (frames seen in each flash state) and its
 * similarity from comparing the uploaded photo with the source photo sent along, or with the
 * photo registered for the order's ID number or faceId (registerPhoto).
 */
public class WebankServer {

    private static final String TICKET = "stand-in-ticket";
    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAM+mY9X9GyHb7x9S08D82t3TD+MXIKBISmDtXcAr5jaPYxdeTDyLGTasGn5iPuaprASL4PJBnL/ApyRsph2H37JPio5Hv3zjkFsd6XnjtZJyax4dm7E3e9SVzIVgCr9u550Y/lxCSKm6oE7mzfSUjYcM5qwe/kRy66AF0ldigoN3AgMBAAECgYA45Ulzp69Yfq+tcH9u4JmDsEIpIfwhjs06c699aUnh5zXqgD75U8+ryEpWGMtNXm4wrLcNCedOLxZdB5wYeVNURIScPDsU0adCYpQkkOfi5gdnqimipqste8BLY9B8VerpVu4235MqUtDcX92YIxJFH08nWzdGOdhOOM6LXM9YuQJBAPe2v43h7KdICl17rcKIIc+1MpbZ1zqb2SnvihHLnH+z2In/+vXghgEjic+LR0IeevLbzgDfLjD6qQtvKxb5oU0CQQDWmI/brUbVbBzGjTOvv4M6G6SX45WjjCrTEUzZmoC4f1KKAqU/NHZEyGk2igeY99G6b5fQjuvQn/ID6fa3BFXTAkEAwuBsVkyUhw2vydeQ3WeHYgak4/RA1ITjFZCzSEist/JeukI9xs153s98jWB/EM813nV53Um25yVrc+ljNtHwSQJAdDqdcDYhr2anD0NbQ01PHiHqu/mgCrzYVQmBvjpYjZUod2eHaPxZMlf55HhONSPEjF30tBk00AJRap1F60qF0QJBAL3C8RY4ke2y6pnOSz1ceTGvWjianhXIar9Swva2S8gQT3arzWzDb0YIhlmoXA43+393/F0NyqZh9A2Xasn9wtY=";
    private static WebankServer instance;

    public static class Order {
        public String orderNo;
        public String userId;
        public String compareType;
        public String name;
        public String idNo;
        public String faceId;
        public String csrfToken;
        public final List<String> turingPackages = new CopyOnWriteArrayList<>();
        public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    }

    private final HttpServer http;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, Order> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private WebankServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "webank-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the service and returns it; a second call returns the running one while it is this class
     * loader's. A service that another class loader started (another Robolectric sandbox) is stopped first.
     */
    public static synchronized WebankServer start() throws IOException {
        Object other = System.getProperties().get(WebankServer.class.getName());
        if (instance == null || other != instance.http) {
            if (other instanceof HttpServer) {
                ((HttpServer) other).stop(0);
            }
            String host = System.getProperty("app.host", "127.0.0.1:3784");
            instance = new WebankServer(Integer.parseInt(host.substring(host.indexOf(':') + 1)) + 1);
            System.getProperties().put(WebankServer.class.getName(), instance.http);
        }
        return instance;
    }

    public List<JSONObject> events() {
        return events;
    }

    public Order order(String orderNo) {
        return orders.get(orderNo);
    }

    /**
     * The reference photo (JPEG) for an ID number or faceId, as the ID authority would hold it.
     */
    public void registerPhoto(String idNoOrFaceId, byte[] jpeg) {
        photos.put(idNoOrFaceId, jpeg);
    }

    public static String sign(String appId, String userId, String nonce) {
        List<String> values = new ArrayList<>(Arrays.asList(appId, userId, nonce, TICKET));
        Collections.sort(values);
        return hex(digest("SHA-1", String.join("", values).getBytes(StandardCharsets.UTF_8)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = type != null && type.startsWith("multipart/") ? multipart(body, type) : new HashMap<>();
            JSONObject json = parts.containsKey("json") ? JSON.parseObject(new String(parts.get("json"), StandardCharsets.UTF_8))
                    : body.length > 0 && body[0] == '{' ? JSON.parseObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            switch (exchange.getRequestURI().getPath()) {
                case "/ems-partner/cert/signature":
                    answer = "{\"code\":\"0\",\"sign\":\"" + sign(query.get("appid"), query.get("userid"), query.get("nonce")) + "\"}";
                    break;
                case "/kyc/OcrConfig.json":
                    answer = "{\"other_phones\":{\"idCardBlur\":\"0.3\",\"bankCardBlur\":\"0.55\",\"sizePercent\":\"0.5\","
                            + "\"frameCount\":\"3\",\"timeLimit\":\"20000\",\"autofocus\":\"\"},\"special_phones\":[]}";
                    break;
                case "/kyc/LightScore.json":
                case "/kyc/FaceActConfig.json":
                    answer = "{\"outOfTime\":\"30000\",\"turingTime\":\"3000\",\"androidLightScore\":\"150\","
                            + "\"androidFaceAreaMinNew\":\"0.1\",\"androidFaceAreaMaxNew\":\"0.8\",\"androidFaceAreaMinAct\":\"0.1\","
                            + "\"androidFaceAreaMaxAct\":\"0.8\",\"androidFaceYawMin\":\"-15\",\"androidFaceYawMax\":\"15\","
                            + "\"androidFacePitchMin\":\"-15\",\"androidFacePitchMax\":\"15\",\"androidFaceRollMin\":\"-10\","
                            + "\"androidFaceRollMax\":\"10\",\"androidFacePointsPercent\":\"0.5\",\"androidFacePointsVis\":\"0.5\","
                            + "\"androidLightControlList\":[],\"androidLightRecordList\":[],\"androidUseHighPixel\":false,"
                            + "\"highPixelAndroidVersionThresgold\":21}";
                    break;
                case "/api/idap/v2/ssoLogin":
                    answer = login(query, json);
                    break;
                case "/api/ocrapp/upload":
                    answer = readIdCard(tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("csrfToken"))), json, parts.get("image"));
                    break;
                case "/rcrm-codcs/mob-data-collect":
                    JSONArray list = json.getJSONArray("events");
                    for (int i = 0; list != null && i < list.size(); i++) {
                        events.add(list.getJSONObject(i));
                    }
                    answer = "{\"status\":\"0\"}";
                    break;
                case "/api/server/turingpackage":
                    Order order = orders.get(String.valueOf(query.get("order_no")));
                    if (order == null) {
                        answer = result("400604", "订单不存在", null);
                    } else {
                        order.turingPackages.add(String.valueOf(json.getString("turingPackage")));
                        answer = result("0", "请求成功", null);
                    }
                    break;
                case "/api/lightdifflive/upload":
                case "/api/lightdiff/facecompare":
                    answer = verify(exchange.getRequestURI().getPath().endsWith("facecompare"), json, parts);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (Exception e) {
            answer = result("500", "stand-in: " + e, null);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(Map<String, String> query, JSONObject body) throws Exception {
        String appId = query.get("app_id"), userId = query.get("user_id"), nonce = query.get("nonce");
        if (appId == null || userId == null || nonce == null || query.get("sign") == null) {
            return result("400101", "参数不全", null);
        }
        if (!query.get("sign").equals(sign(appId, userId, nonce))) {
            return result("400102", "签名校验失败", null);
        }
        Order order = new Order();
        String tag = String.valueOf(query.get("Tag_orderNo"));
        order.orderNo = body.getString("orderNo") != null ? body.getString("orderNo")
                : tag.startsWith(appId) ? tag.substring(appId.length()) : tag;
        order.userId = userId;
        order.compareType = body.getString("compareType");
        order.faceId = body.getString("faceId");
        if (body.getString("encryptedAESKey") != null) {
            byte[] key = rsaDecrypt(body.getString("encryptedAESKey"));
            order.name = aesDecrypt(body.getString("encryptedName"), key);
            order.idNo = aesDecrypt(body.getString("encryptedIdNo"), key);
        }
        order.csrfToken = hex(random.generateSeed(16));
        orders.put(order.orderNo, order);
        tokens.put(order.csrfToken, order);
        JSONObject result = new JSONObject();
        result.put("needAuth", "0");
        result.put("needLogReport", "1");
        result.put("protocolCorpName", "stand-in");
        result.put("authProtocolVersion", "1");
        result.put("csrfToken", order.csrfToken);
        JSONObject answer = JSON.parseObject(result("0", "请求成功", result));
        answer.put("csrfToken", order.csrfToken);
        return answer.toJSONString();
    }

    private String readIdCard(Order order, JSONObject json, byte[] image) throws IOException {
        if (order == null) {
            return result("400604", "csrfToken无效", null);
        }
        JSONObject retry = new JSONObject();
        retry.put("retry", "1");
        BufferedImage picture = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        String text = picture == null ? null : CardCode.decode(grey(picture), picture.getWidth(), picture.getHeight());
        if (text == null) {
            return result("1", "未识别到证件", retry);
        }
        String[] fields = text.split("\\|", -1);
        boolean front = "F".equals(fields[0]);
        if (front != "0".equals(json.getString("cardType"))) {
            return result("2", front ? "请使用国徽面" : "请使用人像面", retry);
        }
        JSONObject result = new JSONObject();
        if (front && fields.length == 7) {
            result.put("name", fields[1]);
            result.put("sex", fields[2]);
            result.put("nation", fields[3]);
            result.put("birth", fields[4]);
            result.put("address", fields[5]);
            result.put("idcard", fields[6]);
        } else if (!front && fields.length == 3) {
            result.put("authority", fields[1]);
            result.put("validDate", fields[2]);
        } else {
            return result("1", "未识别到证件", retry);
        }
        result.put("orderNo", json.getString("orderNo"));
        result.put("ocrId", hex(digest("MD5", (order.csrfToken + json.getString("orderNo")).getBytes(StandardCharsets.UTF_8))));
        result.put("sign", hex(digest("SHA-1", (text + TICKET).getBytes(StandardCharsets.UTF_8))));
        result.put("retry", "0");
        return result("0", "请求成功", result);
    }

    private String verify(boolean compare, JSONObject json, Map<String, byte[]> parts) throws IOException {
        Order order = tokens.get(String.valueOf(json.getString("csrfToken")));
        if (order == null || !order.orderNo.equals(json.getString("orderNo"))) {
            return result("400604", "csrfToken无效", null);
        }
        order.uploads.add(json);
        byte[] photo = parts.get("photoFile");
        if (photo == null || ImageIO.read(new ByteArrayInputStream(photo)) == null) {
            return result("400101", "照片为空", null);
        }
        JSONObject result = new JSONObject();
        int liveRate = liveRate(json.getString("lightDiffStr"));
        result.put("liveRate", String.valueOf(liveRate));
        result.put("retry", "1");
        if (liveRate < 60) {
            return result("1001", "活体检测未通过", result);
        }
        if (compare) {
            String source = json.getString("sourcePhotoStr");
            byte[] reference = source != null ? Base64.getMimeDecoder().decode(source)
                    : photos.get(String.valueOf(order.faceId != null ? order.faceId : order.idNo));
            if (reference == null) {
                return result("1003", "比对源照片不存在", result);
            }
            double similarity = similarity(photo, reference);
            result.put("similarity", String.format("%.2f", similarity));
            if (similarity < 70) {
                return result("1002", "比对相似度未达到通过标准", result);
            }
        }
        result.put("retry", "0");
        result.put("sign", hex(digest("SHA-1", (order.orderNo + result + TICKET).getBytes(StandardCharsets.UTF_8))));
        return result("0", "请求成功", result);
    }

    /**
     * 100 when the mask's start and delay states (0, 1; the end state only closes the run) each saw at
     * least two frames, 50 when one did, else 0.
     */
    private static int liveRate(String reflection) {
        JSONArray frames = reflection == null ? null : JSON.parseObject(reflection).getJSONArray("frames");
        int states = 0;
        for (int i = 0; frames != null && i < Math.min(2, frames.size()); i++) {
            states += frames.getIntValue(i) >= 2 ? 1 : 0;
        }
        return states * 50;
    }

    /**
     * Correlation of the two pictures scaled to 16x16 grey, as a percentage (0 when negative).
     */
    static double similarity(byte[] a, byte[] b) throws IOException {
        double[] x = thumbnail(ImageIO.read(new ByteArrayInputStream(a)));
        double[] y = thumbnail(ImageIO.read(new ByteArrayInputStream(b)));
        double mx = 0, my = 0;
        for (int i = 0; i < x.length; i++) {
            mx += x[i] / x.length;
            my += y[i] / y.length;
        }
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < x.length; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
            syy += (y[i] - my) * (y[i] - my);
        }
        return sxx == 0 || syy == 0 ? 0 : Math.max(0, sxy / Math.sqrt(sxx * syy)) * 100;
    }

    private static double[] thumbnail(BufferedImage image) {
        double[] out = new double[256];
        int[] count = new int[256];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y);
                int cell = (y * 16 / image.getHeight()) * 16 + x * 16 / image.getWidth();
                out[cell] += ((c >> 16 & 0xff) * 299 + (c >> 8 & 0xff) * 587 + (c & 0xff) * 114) / 1000.0;
                count[cell]++;
            }
        }
        for (int i = 0; i < 256; i++) {
            out[i] /= Math.max(1, count[i]);
        }
        return out;
    }

    private static int[] grey(BufferedImage image) {
        int[] out = new int[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y);
                out[y * image.getWidth() + x] = ((c >> 16 & 0xff) * 299 + (c >> 8 & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            }
        }
        return out;
    }

    private static byte[] rsaDecrypt(String base64) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(Base64.getMimeDecoder().decode(base64));
    }

    /**
     * The SDK's encryption undone: Base64, AES/CBC (IV = key), then the Base64 of the UTF-8 text.
     */
    private static String aesDecrypt(String base64, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] inner = cipher.doFinal(Base64.getMimeDecoder().decode(base64));
        return new String(Base64.getMimeDecoder().decode(inner), StandardCharsets.UTF_8);
    }

    private static String result(String code, String msg, JSONObject result) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        if (result != null) {
            answer.put("result", result);
        }
        return answer.toJSONString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static Map<String, byte[]> multipart(byte[] body, String type) {
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int name = headers.indexOf("name=\"") + 6;
            parts.put(headers.substring(name, headers.indexOf('"', name)), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
