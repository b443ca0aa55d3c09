package portal;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The portal's QR-code scan service (/user-scan-join/scanService). A system of the portal that shows a QR
 * code (to log in: type 1, to sign or confirm: 2-5, to bind: 6) has it issued here; its content is
 * APP_ANGEL and an id. A logged-in user who scans it learns which system showed it, for which company,
 * and what it is for.
 */
public class Scans {

    private static final class QrCode {
        final String systemInfo;
        final String entname;
        final String qrCodeType;
        final String uuid;

        QrCode(String systemInfo, String entname, String qrCodeType, String uuid) {
            this.systemInfo = systemInfo;
            this.entname = entname;
            this.qrCodeType = qrCodeType;
            this.uuid = uuid;
        }
    }

    private static final Map<String, QrCode> CODES = new ConcurrentHashMap<>();

    /**
     * A system of the portal shows a new QR code.
     *
     * @return the code's content
     */
    public static String issue(String systemInfo, String entname, String qrCodeType) {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String content = "APP_ANGEL:" + uuid;
        CODES.put(content, new QrCode(systemInfo, entname, qrCodeType, uuid));
        return content;
    }

    /**
     * POST {qrCode, token, userId}: {success, message, data{systemInfo, entname, qrCodeType, uuid}}. The user
     * is the login's (Authorization), as for the other endpoints; a body of another user is refused.
     */
    static void scanService(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String user = state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        QrCode code = CODES.get(String.valueOf(body.getString("qrCode")));
        if (user == null || !user.equals(body.getString("userId"))) {
            Orders.reply(exchange, 1, false, "请先登录", null);
        } else if (code == null) {
            Orders.reply(exchange, 1, false, "二维码已失效", null);
        } else {
            JSONObject data = new JSONObject();
            data.put("systemInfo", code.systemInfo);
            data.put("entname", code.entname);
            data.put("qrCodeType", code.qrCodeType);
            data.put("uuid", code.uuid);
            Orders.reply(exchange, 0, true, "扫码成功", data);
        }
    }
}
