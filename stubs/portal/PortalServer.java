package portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the portal's API server (DomainManager's api domain, {@code http://<app.host>/api/app/...}),
 * run on loopback at the system property app.host (127.0.0.1:3784 by default).
 * Each endpoint is a {@link Handler} in {@link #HANDLERS}; all of them share one {@link PortalState}.
 * Every API call but /commonlogin/* passes the portal's token rule first: a token the portal issued
 * that has expired or been replaced gets code 401; no token, or one it never issued, is a guest.
 * Run alone (README): {@code mvn -B -q exec:java -Dexec.mainClass=portal.PortalServer}.
 */
public class PortalServer {

    public static final String API = "/api/app";

    /**
     * One endpoint: answers a call, reading and changing the shared state.
     */
    public interface Handler {
        void handle(HttpExchange exchange, PortalState state) throws IOException;
    }

    public static final PortalState STATE = new PortalState();

    /**
     * The endpoints, by path (a call goes to the longest path it starts with). Each area adds its own here.
     */
    static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();

    static {
        // network: token refresh, uploads, stored files
        HANDLERS.put(API + "/commonlogin/getPublicKey", CommonLogin::getPublicKey);
        HANDLERS.put(API + "/commonlogin/refreshLogin", CommonLogin::refreshLogin);
        HANDLERS.put(API + "/cuser/uploadFile", Files::upload);
        HANDLERS.put(API + "/user/uploadIdentityCardPhoto", Files::upload);
        HANDLERS.put("/files/", Files::download);
        // upload-push-contacts: resource upload (tokens, local storage, OSS-like bucket, finish, read addresses)
        HANDLERS.put(API + "/uploadIdentityCardPhoto", Files::upload);
        HANDLERS.put(API + "/resource/addResources", Resources::requestToken);
        HANDLERS.put(API + "/localoss/uploadFile", Resources::upload);
        HANDLERS.put(API + "/resource/finishUpload", Resources::finish);
        HANDLERS.put(API + "/resource/getPrivateAccessUrl", Resources::privateUrl);
        HANDLERS.put("/localoss/files/", Resources::download);
        HANDLERS.put("/oss/", Resources::put);
        // share-pay: QR-code scan service, orders and their payment (Alipay's notification too)
        HANDLERS.put(API + "/user-scan-join/scanService", Scans::scanService);
        HANDLERS.put(API + "/caorder/payOrder", Orders::payCa);
        HANDLERS.put(API + "/caorder/queryOrderDetail", Orders::queryCa);
        HANDLERS.put(API + "/order/payOrder", Orders::payStamp);
        HANDLERS.put(API + "/stamp/payResult", Orders::queryStamp);
        HANDLERS.put("/elgs/payOrder", Orders::payBackLetter);
        HANDLERS.put("/elgs/queryOrderDetail", Orders::queryBackLetter);
        HANDLERS.put(API + "/alipay/alipayTradeAppPay", Orders::alipayTradeAppPay);
        HANDLERS.put(API + "/alipay/alipayTradeQuery", Orders::alipayTradeQuery);
        HANDLERS.put(API + "/alipay/notify", Orders::alipayNotify);
        // pdf: a bid's file lists (five, by name), the download status of a project's file
        HANDLERS.put(API + "/bidFile/", BidFiles::list);
        HANDLERS.put(API + "/tender/upFileDownStatus", BidFiles::upFileDownStatus);
        // config-version: the latest release and its APK, the common config, the config directory
        HANDLERS.put(API + "/user-version/getAppUserVersion", ConfigHandlers::appUserVersion);
        HANDLERS.put("/api/common.config", ConfigHandlers::commonConfig);
        HANDLERS.put(ConfigHandlers.CONFIG_PATH, ConfigHandlers::configDirectory);
        HANDLERS.put("/apk/", ConfigHandlers::apk);
        // app: the app's own screens (login check, apps, notices, tenders, openings, user, messages, push, live room)
        HANDLERS.put(API + "/single/singlePortVerify", AppHandlers::singlePortVerify);
        HANDLERS.put(API + "/mi-push/saveMiRegId", AppHandlers::saveRegId);
        HANDLERS.put(API + "/usermoreapp/getAppList", AppHandlers::getAppList);
        HANDLERS.put(API + "/usermoreapp/saveOrUpApp", AppHandlers::saveApps);
        HANDLERS.put(API + "/complex/getNoticeCarousels", AppHandlers::notices);
        HANDLERS.put(API + "/complex/getNewsCarousels", AppHandlers::news);
        HANDLERS.put(API + "/tender/getTenderMessage", AppHandlers::tenders);
        HANDLERS.put(API + "/openbid/getNowOpenBids", AppHandlers::openBidsNow);
        HANDLERS.put(API + "/bidopening/getHomeMyBid", AppHandlers::myOpenBids);
        HANDLERS.put(API + "/bidopening/getFileStatus", AppHandlers::fileStatus);
        HANDLERS.put(API + "/cuser/getMyUserById", AppHandlers::userInfo);
        HANDLERS.put(API + "/compauth/verifyCompanyName", AppHandlers::verifyCompanyName);
        HANDLERS.put(API + "/notification/getNotificationSummary", AppHandlers::messageSummary);
        HANDLERS.put(API + "/message/updateMessageStatus", AppHandlers::updateMessageStatus);
        HANDLERS.put(API + "/mbocache/getBidNowStatus", AppHandlers::bidNowStatus);
        HANDLERS.put("/live/", AppHandlers::live);
        HANDLERS.put("/appicon/", AppHandlers::appIcon);
        // verify-ocr: personal verification (business ids, results, the ID-number check) and the XinYan service
        HANDLERS.put(API + "/user/getBusinessId", PersonalVerify::getBusinessId);
        HANDLERS.put(API + "/user/queryFaceVerifyResult", PersonalVerify::queryFaceVerifyResult);
        HANDLERS.put(API + "/user/checkUserAuthenticationStatus", PersonalVerify::checkUserAuthenticationStatus);
        HANDLERS.put(API + "/user/checkIdNumberExist", PersonalVerify::checkIdNumberExist);
        HANDLERS.put("/xinyan/faceVerify", PersonalVerify::xinYanFaceVerify);
        // security: the mobile certificate PIN and the CA orders (SanWeiConfiguration's URLs)
        HANDLERS.put(API + "/caorder/setUserCAPin", CaOrders::setUserCAPin);
        HANDLERS.put(API + "/caorder/getCAToken", CaOrders::getCAToken);
        HANDLERS.put(API + "/caorder/notifyCreateOrder", CaOrders::notifyCreateOrder);
        HANDLERS.put(API + "/caorder/notifyCreateCA", CaOrders::notifyCreateCA);
        HANDLERS.put(API + "/caorder/notifyUpdateCAExpireDate", CaOrders::notifyCreateCA);
        // transaction: the trade center's signing and decrypting channels, and the chain's bid records
        HANDLERS.put(API + "/trade/getChannelUuid", Trades::channelUuid);
        HANDLERS.put(API + "/trade/uploadCert", Trades::uploadCert);
        HANDLERS.put(API + "/trade/getSignInfo", Trades::signInfo);
        HANDLERS.put(API + "/trade/uploadSignResult", Trades::uploadSignResult);
        HANDLERS.put(API + "/trade/getEncryptInfo", Trades::encryptInfo);
        HANDLERS.put(API + "/trade/uploadDecryptInfo", Trades::uploadDecryptInfo);
        HANDLERS.put(API + "/trade/closeTradeChannel", Trades::closeChannel);
        HANDLERS.put(API + "/trade/appGetSignatureInfo", Trades::signatureInfo);
        HANDLERS.put(API + "/appchain/getBidInfoByHash", Trades::bidInfoByHash);
        // any other path
        HANDLERS.put("/", (exchange, state) -> exchange.sendResponseHeaders(404, -1));
    }

    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        start();
    }

    /**
     * Starts the server; a second call returns while this class loader's server is the one running. A
     * server that another class loader started (another Robolectric sandbox) is stopped first, so the
     * handlers and state of the caller's class loader answer. While another process holds the port it
     * waits (up to two minutes) for it.
     */
    public static synchronized void start() throws IOException, InterruptedException {
        Object running = System.getProperties().get(PortalServer.class.getName());
        if (server != null && running == server) {
            return;
        }
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        server = null;
        String[] host = System.getProperty("app.host", "127.0.0.1:3784").split(":");
        InetSocketAddress address = new InetSocketAddress(host[0], Integer.parseInt(host[1]));
        for (int wait = 0; server == null; wait++) {
            try {
                server = HttpServer.create(address, 0);
            } catch (BindException e) {
                if (wait == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        for (final Map.Entry<String, Handler> entry : HANDLERS.entrySet()) {
            server.createContext(entry.getKey(), exchange -> dispatch(exchange, entry.getValue()));
        }
        server.start();
        System.getProperties().put(PortalServer.class.getName(), server);
        System.out.println("Portal stand-in on http://" + address.getHostString() + ":" + address.getPort());
    }

    private static void dispatch(HttpExchange exchange, Handler handler) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        STATE.calls.add(exchange.getRequestMethod() + " " + path + " " + token);
        STATE.lastHeaders = exchange.getRequestHeaders();
        System.out.println("Portal: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            if (path.startsWith(API) && STATE.upgrading) {
                reply(exchange, 404, "系统升级中", null);
            } else if (path.startsWith(API) && !path.startsWith(API + "/commonlogin/") && STATE.isStale(token)) {
                reply(exchange, 401, "token已过期", null);
            } else {
                handler.handle(exchange, STATE);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static JSONObject json(HttpExchange exchange) throws IOException {
        JSONObject json = JSON.parseObject(new String(read(exchange), StandardCharsets.UTF_8));
        return json != null ? json : new JSONObject();
    }

    /**
     * Answers with the portal's envelope {"code", "message", "data"}.
     */
    static void reply(HttpExchange exchange, int code, String message, Object data) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", code);
        envelope.put("message", message);
        envelope.put("data", data);
        byte[] body = JSON.toJSONString(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
