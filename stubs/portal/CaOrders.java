package portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The portal's /caorder endpoints behind SanWeiConfiguration's URLs (security): a signed-in user's
 * mobile-certificate PIN, and per CA order the CA token the app applies with. An order the portal has
 * not seen is opened for the caller at CA 10002, with the CA user "10002_" + user id and, for a user of
 * AppHandlers, their company's name and licence number (a unit certificate's). Its envsn,
 * envSnCode and CA order number are the ones the app reports from the CA (notifyCreateOrder); the
 * certificates the app reports as issued (notifyCreateCA, notifyUpdateCAExpireDate) give the user's
 * CA list and its end dates. Orders stay unpaid (payment is not the portal stand-in's to give).
 */
class CaOrders {
    private static final Map<String, String> pins = new HashMap<>();
    private static final Map<String, JSONObject> orders = new HashMap<>();
    /** Per user: the end (ms) of each certificate issued to them, by signing certificate. */
    private static final Map<String, JSONObject> userCAs = new HashMap<>();
    /** Per user: the last SM2 certificates issued to them (transaction: the trade center signs and seals with them). */
    private static final Map<String, String[]> issued = new HashMap<>();

    /** POST {userPin, userId}: answered {success, message}; a PIN is set once. */
    static synchronized void setUserCAPin(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String user = state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String pin = body.getString("userPin");
        JSONObject answer = new JSONObject();
        if (user == null || !user.equals(body.getString("userId")) || pin == null || !pin.matches("\\d{6}")) {
            answer.put("message", "参数不合法");
        } else if (pins.containsKey(user)) {
            answer.put("message", "移动证书密码已经设置");
        } else {
            pins.put(user, pin);
            answer.put("success", true);
            answer.put("message", "成功");
        }
        send(exchange, answer);
    }

    /** POST {orderId, authToken}: the CA token of the caller's order as data, the user's CAs as userCAList. */
    static synchronized void getCAToken(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String user = state.userOf(body.getString("authToken"));
        String orderId = body.getString("orderId");
        JSONObject order = orders.get(orderId);
        if (user == null || orderId == null || order != null && !user.equals(order.getString("userId"))) {
            PortalServer.reply(exchange, 1, "订单不存在", null);
            return;
        }
        if (order == null) {
            order = new JSONObject();
            order.put("userId", user);
            order.put("caUserId", "10002_" + user);
            order.put("token", UUID.randomUUID().toString());
            order.put("userName", user);
            order.put("dn", "CN=" + user + ",C=CN");
            order.put("payStatus", false);
            JSONObject known = AppHandlers.USERS.get(user);
            if (known != null) {
                order.put("companyName", known.getString("companyName"));
                order.put("licenseNumber", known.getString("licenseNumber"));
            }
            orders.put(orderId, order);
        }
        JSONObject token = (JSONObject) order.clone();
        token.put("pin", pins.get(user));
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("message", "成功");
        answer.put("data", token);
        JSONArray list = new JSONArray();
        JSONObject cas = userCAs.get(user);
        if (cas != null) {
            for (Object toTime : cas.values()) {
                list.add(new JSONObject().fluentPut("toTime", toTime));
            }
        }
        answer.put("userCAList", list);
        send(exchange, answer);
    }

    /** POST {orderId, caOrderId, envsn, envSnCode, invoiceTitle, email}: the CA's order numbers. */
    static synchronized void notifyCreateOrder(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        JSONObject order = orders.get(body.getString("orderId"));
        if (order == null || body.getString("caOrderId") == null) {
            PortalServer.reply(exchange, 1, "订单不存在", null);
            return;
        }
        order.put("tradeNo", body.getString("caOrderId"));
        order.put("envsn", body.getString("envsn"));
        order.put("envSnCode", body.getString("envSnCode"));
        order.put("invoiceTitle", body.get("invoiceTitle"));
        PortalServer.reply(exchange, 0, "成功", null);
    }

    /** POST {orderId, certInfos[{signCert, encCert, encPrivate, algorithmType, algorithmLength}]}. */
    static synchronized void notifyCreateCA(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        JSONObject order = orders.get(body.getString("orderId"));
        JSONArray certs = body.getJSONArray("certInfos");
        if (order == null || certs == null || certs.isEmpty()) {
            PortalServer.reply(exchange, 1, "订单不存在", null);
            return;
        }
        JSONObject cas = userCAs.computeIfAbsent(order.getString("userId"), user -> new JSONObject());
        for (int i = 0; i < certs.size(); i++) {
            String signCert = certs.getJSONObject(i).getString("signCert");
            if (certs.getJSONObject(i).getIntValue("algorithmType") == 2) { // SM2_256
                issued.put(order.getString("userId"), new String[]{"10002", order.getString("caUserId"), signCert,
                        certs.getJSONObject(i).getString("encCert")});
            }
            try {
                cas.put(signCert, new X509CertificateHolder(Base64.getDecoder().decode(signCert)).getNotAfter().getTime());
            } catch (IOException | RuntimeException e) {
                PortalServer.reply(exchange, 1, "证书不合法", null);
                return;
            }
        }
        PortalServer.reply(exchange, 0, "成功", null);
    }

    /** The CA's numbers of the CA order orderId: envsn, caPin (its user's), caUserId, tradeNo (the CA order); none if unknown. */
    static synchronized Map<String, Object> caNumbers(String orderId) {
        Map<String, Object> numbers = new HashMap<>();
        JSONObject order = orders.get(orderId);
        if (order != null) {
            numbers.put("envsn", order.getString("envsn"));
            numbers.put("caPin", pins.get(order.getString("userId")));
            numbers.put("caUserId", order.getString("caUserId"));
            numbers.put("tradeNo", order.getString("tradeNo"));
        }
        return numbers;
    }

    /** The user's last SM2 certificates: caId, caUserId, signing and encryption certificate (Base64), or null. */
    static synchronized String[] certificate(String userId) {
        return issued.get(userId);
    }

    private static void send(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
