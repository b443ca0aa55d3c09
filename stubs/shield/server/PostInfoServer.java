package shield.server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the mobile-shield post-info server (not to be had): HTTP JSON {command, data} on
 * loopback (SdkConfig.postUrl or the post_url resource points at it). It answers getInfo, the key a
 * user holds at the CA stand-in, which the SDK compares with its stored public key; errCode "" is success.
 */
public class PostInfoServer implements Closeable {

    private final HttpServer server;

    public PostInfoServer(CaServer ca) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            JsonObject reply = new JsonObject();
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                JsonObject request = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
                JsonObject data = request.getAsJsonObject("data");
                CaServer.Account account = ca.account(data.get("loginid").getAsString(), data.get("type").getAsString());
                if (!"getInfo".equals(request.get("command").getAsString())) {
                    reply.addProperty("errCode", "0X00510001");
                } else if (account == null || account.revoked) {
                    reply.addProperty("errCode", "0X00510002");
                } else {
                    JsonObject info = new JsonObject();
                    info.addProperty("keyId", data.get("loginid").getAsString());
                    info.addProperty("keyValue", Base64.getEncoder().encodeToString(account.publicKey));
                    info.addProperty("keyStatus", "1");
                    info.addProperty("keyType", account.keyType);
                    reply.addProperty("errCode", "");
                    reply.add("info", info);
                }
            } catch (RuntimeException e) {
                reply.addProperty("errCode", "0X00510003");
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/MobileShield/mobileshield.do";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
