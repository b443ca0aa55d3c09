package portal;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Base64;

/**
 * The portal's /commonlogin endpoints that the app's token refresh (NetworkNode) calls.
 */
class CommonLogin {

    /**
     * GET: the portal's RSA public key (X.509, Base64) as data.
     */
    static void getPublicKey(HttpExchange exchange, PortalState state) throws IOException {
        PortalServer.reply(exchange, 0, "成功", Base64.getEncoder().encodeToString(state.keys().getPublic().getEncoded()));
    }

    /**
     * POST {"userId"} with the old token in Authorization: the new token comes back in the
     * Authorization header; the old one is spent.
     */
    static void refreshLogin(HttpExchange exchange, PortalState state) throws IOException {
        String userId = PortalServer.json(exchange).getString("userId");
        String token = state.refresh(exchange.getRequestHeaders().getFirst("Authorization"), userId);
        if (token == null) {
            PortalServer.reply(exchange, 1, "请重新登录", null);
            return;
        }
        exchange.getResponseHeaders().set("Authorization", token);
        PortalServer.reply(exchange, 0, "成功", null);
    }
}
