package com.alipay.sdk.app;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Alipay SDK's PayTask (Alipay is not served). There is no Alipay here, so payV2
 * answers that the order was not paid (resultStatus 6001). Only test code sets {@link #paid}: payV2 then
 * pays the order as Alipay does: it tells the merchant's server at the order's notify_url
 * (trade_status TRADE_SUCCESS) and answers 9000 with the alipay_trade_app_pay_response.
 * The order info is Alipay's "key=value&..." text (values URL-encoded), or a URL-encoded address that
 * carries it; out_trade_no and total_amount are read from its biz_content.
 */
public class PayTask {

    /**
     * Set by test code only: the user pays.
     */
    public static volatile boolean paid;

    private static final AtomicLong TRADE_NUMBERS = new AtomicLong(System.currentTimeMillis());

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("result", "");
        if (!paid) {
            result.put("resultStatus", "6001");
            result.put("memo", "没有支付宝, 订单未支付");
            return result;
        }
        Map<String, String> order = parse(orderInfo);
        JSONObject biz = JSON.parseObject(order.get("biz_content"));
        JSONObject response = new JSONObject();
        response.put("code", "10000");
        response.put("msg", "Success");
        response.put("out_trade_no", biz.getString("out_trade_no"));
        response.put("trade_no", String.valueOf(TRADE_NUMBERS.incrementAndGet()));
        response.put("total_amount", biz.getString("total_amount"));
        try {
            notifyMerchant(order.get("notify_url"), "out_trade_no=" + encode(response.getString("out_trade_no"))
                    + "&trade_no=" + response.getString("trade_no") + "&trade_status=TRADE_SUCCESS&total_amount="
                    + encode(response.getString("total_amount")));
        } catch (IOException e) {
            result.put("resultStatus", "8000");
            result.put("memo", "支付结果未知: " + e.getMessage());
            return result;
        }
        JSONObject answer = new JSONObject();
        answer.put("alipay_trade_app_pay_response", response);
        result.put("resultStatus", "9000");
        result.put("memo", "");
        result.put("result", answer.toJSONString());
        return result;
    }

    private static Map<String, String> parse(String orderInfo) {
        String text = orderInfo.contains("=") ? orderInfo : decode(orderInfo);
        text = text.substring(text.indexOf('?') + 1);
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                values.put(pair.substring(0, at), decode(pair.substring(at + 1)));
            }
        }
        return values;
    }

    private static void notifyMerchant(String notifyUrl, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(notifyUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("notify answered " + connection.getResponseCode());
        }
        connection.disconnect();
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
