package portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Personal verification (verify-ocr): the portal's business ids for a verification (/user/getBusinessId),
 * the results it keeps (/user/queryFaceVerifyResult, /user/checkUserAuthenticationStatus), its ID-number check
 * (/user/checkIdNumberExist), and the XinYan service's side (/xinyan/faceVerify), which checks an order's
 * name and ID number and tells the portal the identity it verified. A user's real name is the identity of their
 * last successful personal authentication; an ID number belongs to one user only. Answers are flat JSON
 * (code, message and the fields), as the app reads them.
 */
class PersonalVerify {

    /** The portal's code for an ID number another user has verified. */
    static final long ID_NUMBER_EXISTS = 4299262264305L;
    /** BusinessType: portrait identity, personal authentication by input, personal authentication. */
    private static final int PORTRAIT_IDENTITY = 1;

    private static final class Business {
        final String id;
        final String userId;
        final int businessType;
        /** The name and ID number the verification service verified for this business, once it has. */
        String name;
        String idNo;

        Business(String id, String userId, int businessType) {
            this.id = id;
            this.userId = userId;
            this.businessType = businessType;
        }
    }

    private static final Map<String, Business> BUSINESSES = new LinkedHashMap<>();
    /** userId -> {name, idNo} of the user's real name. */
    private static final Map<String, String[]> REAL_NAMES = new HashMap<>();

    static void getBusinessId(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject request = PortalServer.json(exchange);
        String userId = state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (userId == null) {
            answer(exchange, 1, "请先登录", null);
            return;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        synchronized (PersonalVerify.class) {
            Business business = new Business("B" + (BUSINESSES.size() + 1), userId, request.getIntValue("businessType"));
            BUSINESSES.put(business.id, business);
            fields.put("businessId", business.id);
            String[] realName = REAL_NAMES.get(userId);
            if (realName != null) {
                Map<String, String> user = new LinkedHashMap<>();
                user.put("name", realName[0]);
                user.put("idCardNum", realName[1]);
                fields.put("user", user);
            }
        }
        answer(exchange, 0, "成功", fields);
    }

    /**
     * status 0 while the service has not verified the business, 1 when it verified the user's real name, 2 when
     * it verified someone else.
     */
    static void queryFaceVerifyResult(HttpExchange exchange, PortalState state) throws IOException {
        String businessId = PortalServer.json(exchange).getString("businessId");
        String userId = state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, Object> fields = new LinkedHashMap<>();
        synchronized (PersonalVerify.class) {
            Business business = BUSINESSES.get(businessId);
            if (business == null || !business.userId.equals(userId) || business.businessType != PORTRAIT_IDENTITY) {
                answer(exchange, 1, "业务流水号不存在", null);
                return;
            }
            String[] realName = REAL_NAMES.get(userId);
            if (business.idNo == null) {
                fields.put("status", 0);
            } else if (realName != null && realName[0].equals(business.name) && realName[1].equals(business.idNo)) {
                fields.put("status", 1);
            } else {
                fields.put("status", 2);
            }
        }
        answer(exchange, 0, (Integer) fields.get("status") == 2 ? "与实名信息不一致" : "成功", fields);
    }

    /**
     * The user's last personal authentication: its identity becomes their real name unless the ID number is
     * another user's.
     */
    static void checkUserAuthenticationStatus(HttpExchange exchange, PortalState state) throws IOException {
        String userId = state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Business last = null;
        Map<String, Object> fields = new LinkedHashMap<>();
        synchronized (PersonalVerify.class) {
            for (Business business : BUSINESSES.values()) {
                if (business.userId.equals(userId) && business.businessType != PORTRAIT_IDENTITY) {
                    last = business;
                }
            }
            if (last == null) {
                answer(exchange, 1, "没有认证记录", null);
                return;
            }
            if (last.idNo == null) {
                fields.put("status", "PERSONAL_AUTHENTICATION_PROCESSING");
            } else if (owner(last.idNo) != null && !owner(last.idNo).equals(userId)) {
                fields.put("status", "PERSONAL_AUTHENTICATION_FAIL");
                fields.put("errorMsg", "身份证号已被其他用户认证");
                answer(exchange, ID_NUMBER_EXISTS, "身份证号已被其他用户认证", fields);
                return;
            } else {
                REAL_NAMES.put(userId, new String[]{last.name, last.idNo});
                fields.put("status", "PERSONAL_AUTHENTICATION_SUCCESS");
            }
        }
        answer(exchange, 0, "成功", fields);
    }

    /** success is false when the ID number is another user's real name. */
    static void checkIdNumberExist(HttpExchange exchange, PortalState state) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String idNumber = query == null ? "" : URLDecoder.decode(query.replaceFirst("^.*idNumber=([^&]*).*$", "$1"), "UTF-8");
        String userId = state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String owner;
        synchronized (PersonalVerify.class) {
            owner = owner(idNumber);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("success", owner == null || owner.equals(userId));
        answer(exchange, 0, owner == null || owner.equals(userId) ? "成功" : "身份证号已存在", fields);
    }

    /**
     * The XinYan service: a merchant's face verification of an order the portal issued, for a name and a
     * well-formed ID number (the face itself is not seen here).
     */
    static void xinYanFaceVerify(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject request = PortalServer.json(exchange);
        String name = request.getString("name");
        String idNo = request.getString("idNo");
        String code;
        String message;
        synchronized (PersonalVerify.class) {
            Business business = BUSINESSES.get(request.getString("transId"));
            if (isEmpty(request.getString("memberId")) || isEmpty(request.getString("terminalId"))) {
                code = "S1001";
                message = "商户信息不完整";
            } else if (business == null) {
                code = "S1002";
                message = "订单不存在";
            } else if (name == null || name.trim().length() < 2 || !validIdNo(idNo)) {
                code = "S2001";
                message = "姓名或身份证号不正确";
            } else {
                business.name = name;
                business.idNo = idNo;
                code = "0";
                message = "认证成功";
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        write(exchange, answer.toJSONString());
    }

    private static String owner(String idNo) {
        for (Map.Entry<String, String[]> entry : REAL_NAMES.entrySet()) {
            if (entry.getValue()[1].equalsIgnoreCase(idNo)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** 15 digits, or 17 digits and the ISO 7064 MOD 11-2 check character. */
    private static boolean validIdNo(String idNo) {
        if (idNo == null || idNo.matches("\\d{15}")) {
            return idNo != null;
        }
        if (!idNo.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idNo.charAt(17));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void answer(HttpExchange exchange, long code, String message, Map<String, Object> fields)
            throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        if (fields != null) {
            body.putAll(fields);
        }
        write(exchange, JSON.toJSONString(body));
    }

    private static void write(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
