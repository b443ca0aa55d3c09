package portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The portal's orders and their payment: CA certificates (/caorder/*, goods type 0), stamps
 * (/order/payOrder, /stamp/payResult, 1) and back letters (/elgs/*, on the trading center's host, 2),
 * and the Alipay trade of an order (/alipay/*). An order the H5 pages created is known here from its first
 * pay call. Paying it gives the app Alipay's order info (also as a browser address) and WeChat's pay
 * request; it becomes paid only when Alipay notifies the portal (/alipay/notify, trade_status
 * TRADE_SUCCESS). A CA order's detail carries the CA's numbers of the portal's CA order (CaOrders).
 */
class Orders {

    /**
     * The order-creation code that tells the app the order is already paid.
     */
    static final long ALREADY_PAID = 4303557231610L;
    private static final String[] PRICES = {"200.00", "300.00", "500.00"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Order {
        final String orderId;
        final int goodsType;
        String outTradeNo;
        String tradeNo;
        boolean paid;

        Order(String orderId, int goodsType) {
            this.orderId = orderId;
            this.goodsType = goodsType;
            this.outTradeNo = "T" + orderId;
        }
    }

    private static final Map<String, Order> ORDERS = new HashMap<>();

    private static synchronized Order order(String orderId, int goodsType) {
        Order order = ORDERS.get(orderId);
        if (order == null) {
            order = new Order(orderId, goodsType);
            ORDERS.put(orderId, order);
        }
        return order;
    }

    private static synchronized Order byTrade(String outTradeNo) {
        for (Order order : ORDERS.values()) {
            if (order.outTradeNo.equals(outTradeNo) || order.orderId.equals(outTradeNo)) {
                return order;
            }
        }
        return null;
    }

    static void payCa(HttpExchange exchange, PortalState state) throws IOException {
        pay(exchange, 0);
    }

    static void payStamp(HttpExchange exchange, PortalState state) throws IOException {
        pay(exchange, 1);
    }

    static void payBackLetter(HttpExchange exchange, PortalState state) throws IOException {
        pay(exchange, 2);
    }

    /**
     * POST {orderId, payType}: data{alipayResult (the URL-encoded cashier address), wechatPayResult}.
     */
    private static void pay(HttpExchange exchange, int goodsType) throws IOException {
        String orderId = PortalServer.json(exchange).getString("orderId");
        if (orderId == null) {
            reply(exchange, 1, false, "订单号为空", null);
            return;
        }
        Order order = order(orderId, goodsType);
        if (order.paid) {
            reply(exchange, ALREADY_PAID, false, "订单已支付", null);
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PortalServer.API;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("alipayResult", encode(base + "/alipay/cashier?" + orderInfo(exchange, order)));
        Map<String, Object> wechat = new LinkedHashMap<>();
        wechat.put("appId", "wx" + goodsType);
        wechat.put("partnerId", "portal");
        wechat.put("prepayId", "wx" + order.outTradeNo);
        wechat.put("packageValue", "Sign=WXPay");
        wechat.put("nonceStr", new BigInteger(64, RANDOM).toString(16));
        wechat.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The sign is a keyless SHA-256 of this map's JSON text, unlike WeChat Pay's own pay
        // request, whose sign is made over its parameters with the merchant's key.
        wechat.put("sign", sha256(JSON.toJSONString(wechat)));
        data.put("wechatPayResult", wechat);
        reply(exchange, 0, true, "下单成功", data);
    }

    /**
     * Alipay's order info: notify_url and biz_content{out_trade_no, total_amount, subject}, values URL-encoded.
     */
    private static String orderInfo(HttpExchange exchange, Order order) {
        JSONObject biz = new JSONObject(new LinkedHashMap<String, Object>());
        biz.put("out_trade_no", order.outTradeNo);
        biz.put("total_amount", PRICES[order.goodsType]);
        biz.put("subject", "order " + order.orderId);
        String notify = "http://" + exchange.getRequestHeaders().getFirst("Host") + PortalServer.API + "/alipay/notify";
        // The string carries no app_id, timestamp, sign_type or sign, unlike the order string that
        // Alipay's app payment takes, which must be signed by the merchant.
        return "method=alipay.trade.app.pay&charset=utf-8&notify_url=" + encode(notify) + "&biz_content=" + encode(biz.toJSONString());
    }

    static void queryCa(HttpExchange exchange, PortalState state) throws IOException {
        query(exchange, 0);
    }

    static void queryStamp(HttpExchange exchange, PortalState state) throws IOException {
        query(exchange, 1);
    }

    static void queryBackLetter(HttpExchange exchange, PortalState state) throws IOException {
        query(exchange, 2);
    }

    /**
     * POST ?orderId=: CA data{orderId, status (4 paid), envsn, caPin, caUserId, tradeNo}; stamp
     * data{orderId, orderStatus (15 paid)}; back letter data{orderId, success}.
     */
    private static void query(HttpExchange exchange, int goodsType) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String orderId = query != null && query.startsWith("orderId=") ? decode(query.substring(8)) : null;
        Order order;
        synchronized (Orders.class) {
            order = ORDERS.get(orderId);
        }
        if (order == null || order.goodsType != goodsType) {
            reply(exchange, 1, false, "订单不存在", null);
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderId", order.orderId);
        synchronized (Orders.class) {
            if (goodsType == 0) {
                data.put("status", order.paid ? 4 : 1);
                data.putAll(CaOrders.caNumbers(order.orderId));
            } else if (goodsType == 1) {
                data.put("orderStatus", order.paid ? 15 : 10);
            } else {
                data.put("success", order.paid);
            }
        }
        reply(exchange, 0, true, "查询成功", data);
    }

    /**
     * POST {orderId (CA) or out_trade_no, user_id}: data{body: Alipay's order info}.
     */
    static void alipayTradeAppPay(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String orderId = body.getString("orderId");
        String outTradeNo = body.getString("out_trade_no");
        if (orderId == null && outTradeNo == null) {
            reply(exchange, 1, false, "订单号为空", null);
            return;
        }
        Order order = order(orderId != null ? orderId : outTradeNo, orderId != null ? 0 : 1);
        synchronized (Orders.class) {
            if (outTradeNo != null) {
                order.outTradeNo = outTradeNo;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("body", orderInfo(exchange, order));
        reply(exchange, 0, true, "下单成功", data);
    }

    /**
     * POST {out_trade_no, user_id}: data{tradeStatus (TRADE_SUCCESS or WAIT_BUYER_PAY), tradeNo, outTradeNo}.
     */
    static void alipayTradeQuery(HttpExchange exchange, PortalState state) throws IOException {
        Order order = byTrade(String.valueOf(PortalServer.json(exchange).getString("out_trade_no")));
        if (order == null) {
            reply(exchange, 1, false, "交易不存在", null);
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        synchronized (Orders.class) {
            data.put("tradeStatus", order.paid ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY");
            data.put("tradeNo", order.tradeNo);
            data.put("outTradeNo", order.outTradeNo);
        }
        reply(exchange, 0, true, "查询成功", data);
    }

    /**
     * Alipay's notification (form: out_trade_no, trade_no, trade_status); answers "success" as Alipay expects.
     */
    static void alipayNotify(HttpExchange exchange, PortalState state) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(PortalServer.read(exchange), StandardCharsets.UTF_8).split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(pair.substring(0, at), decode(pair.substring(at + 1)));
            }
        }
        Order order = byTrade(String.valueOf(form.get("out_trade_no")));
        String answer = "fail";
        if (order != null && "TRADE_SUCCESS".equals(form.get("trade_status"))) {
            synchronized (Orders.class) {
                if (!order.paid) {
                    order.paid = true;
                    order.tradeNo = form.get("trade_no");
                }
            }
            answer = "success";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The envelope these endpoints answer with: {"code", "success", "message", "data"}.
     */
    static void reply(HttpExchange exchange, long code, boolean success, String message, Object data) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", code);
        envelope.put("success", success);
        envelope.put("message", message);
        envelope.put("data", data);
        byte[] body = JSON.toJSONString(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
