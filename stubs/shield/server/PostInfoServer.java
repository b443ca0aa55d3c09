package shield.server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the mobile-shield post-info server (not to be had): HTTP JSON {command, data} on
 * loopback (SdkConfig.postUrl or the post_url resource points at it); errCode "" is success.
 * register / regSecretKey open an account (loginid, passwd, comname, phone, email) with an app secret
 * key (secretKey1); register again with the same passwd is accepted, which login, verifyUser, changePass (oldPwd, passwd) and getSecretKey check and
 * give out. For a registered user and key type: getCert gives the escrowed certificate (the one
 * updateCert stored, else the one the CA stand-in issued for the user's key), certinfo its fields,
 * delKey deletes it and the key at the CA, signinfo lists the co-signatures made at the CA. getInfo
 * gives the key a user holds at the CA stand-in, which the SDK compares with its stored public key.
 */
public class PostInfoServer implements Closeable {

    static final String NO_COMMAND = "0X00510001";
    static final String NO_KEY = "0X00510002";
    static final String BAD_DATA = "0X00510003";
    static final String USER_EXISTS = "0X00510004";
    static final String NO_USER = "0X00510005";
    static final String WRONG_PASSWORD = "0X00510006";
    static final String NO_CERT = "0X00510007";
    private static final String[] KEY_TYPES = {"SM2", "RSA1024", "RSA2048"};

    /** A post-info account. */
    static class User {
        String passwd;
        String comname;
        String phone;
        String email;
        String secretKey1;
    }

    private final HttpServer server;
    private final CaServer ca;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** Certificates stored by updateCert, per loginid and key type: encCert, signCert, encPrivate. */
    private final Map<String, JsonObject> escrow = new ConcurrentHashMap<>();

    public PostInfoServer(CaServer ca) throws IOException {
        this.ca = ca;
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
                reply.addProperty("errCode", answer(CaServer.text(request, "command"), request.getAsJsonObject("data"), reply));
            } catch (RuntimeException e) {
                reply = new JsonObject();
                reply.addProperty("errCode", BAD_DATA);
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    private synchronized String answer(String command, JsonObject data, JsonObject reply) {
        String loginid = CaServer.text(data, "loginid");
        String type = CaServer.text(data, "type");
        String passwd = CaServer.text(data, "passwd");
        User user = users.get(loginid);
        if ("register".equals(command) || "regSecretKey".equals(command)) {
            if (user != null) {
                // the same account registered again (the app registers before each order and apply)
                return "register".equals(command) && user.passwd.equals(passwd) ? "" : USER_EXISTS;
            }
            if (passwd == null || passwd.isEmpty()) {
                return BAD_DATA;
            }
            user = new User();
            user.passwd = passwd;
            user.comname = CaServer.text(data, "comname");
            user.phone = CaServer.text(data, "phone");
            user.email = CaServer.text(data, "email");
            user.secretKey1 = new BigInteger(128, random).toString(16);
            users.put(loginid, user);
            if ("regSecretKey".equals(command)) {
                reply.addProperty("secretKey1", user.secretKey1);
            }
            return "";
        }
        if ("getInfo".equals(command)) {
            CaServer.Account account = ca.account(loginid, type);
            if (account == null || account.revoked) {
                return NO_KEY;
            }
            JsonObject info = new JsonObject();
            info.addProperty("keyId", loginid);
            info.addProperty("keyValue", Base64.getEncoder().encodeToString(account.publicKey));
            info.addProperty("keyStatus", "1");
            info.addProperty("keyType", account.keyType);
            reply.add("info", info);
            return "";
        }
        if (user == null) {
            return NO_USER;
        }
        switch (command) {
            case "login":
            case "getSecretKey":
            case "changePass":
                if (!user.passwd.equals("changePass".equals(command) ? CaServer.text(data, "oldPwd") : passwd)) {
                    return WRONG_PASSWORD;
                }
                if ("changePass".equals(command)) {
                    user.passwd = passwd;
                }
                if (!"login".equals(command)) {
                    reply.addProperty("secretKey1", user.secretKey1);
                }
                return "";
            case "verifyUser":
                return "";
            case "updateCert":
                JsonObject stored = new JsonObject();
                for (String field : new String[]{"encCert", "signCert", "encPrivate"}) {
                    stored.addProperty(field, CaServer.text(data, field));
                }
                escrow.put(loginid + "|" + type, stored);
                return "";
            case "getCert":
            case "certinfo":
                JsonObject cert = escrowed(loginid, type);
                if (cert == null) {
                    return NO_CERT;
                }
                if ("getCert".equals(command)) {
                    reply.add("info", cert);
                } else {
                    reply.add("cert", fields(Base64.getDecoder().decode(CaServer.text(cert, "signCert"))));
                }
                return "";
            case "delKey":
                boolean hadEscrow = escrow.remove(loginid + "|" + type) != null;
                return ca.remove(loginid, type) || hadEscrow ? "" : NO_KEY;
            case "signinfo":
                JsonArray signs = new JsonArray();
                for (String keyType : KEY_TYPES) {
                    CaServer.Account account = ca.account(loginid, keyType);
                    if (account != null) {
                        account.signs.forEach(signs::add);
                    }
                }
                reply.add("signs", signs);
                return "";
            default:
                return NO_COMMAND;
        }
    }

    /** What updateCert stored, else the certificates the CA stand-in issued for the user's key. */
    private JsonObject escrowed(String loginid, String type) {
        JsonObject stored = escrow.get(loginid + "|" + type);
        if (stored != null) {
            return stored;
        }
        CaServer.Account account = ca.account(loginid, type);
        if (account == null || account.certificate == null) {
            return null;
        }
        JsonObject cert = new JsonObject();
        cert.addProperty("signCert", CaServer.b64(account.certificate));
        if (account.encCertificate != null) {
            cert.addProperty("encCert", CaServer.b64(account.encCertificate));
            cert.addProperty("encPrivate", CaServer.b64(account.encPrivate));
        }
        return cert;
    }

    /** The fields certinfo gives of a certificate. */
    private static JsonObject fields(byte[] der) {
        Certificate certificate = Certificate.getInstance(der);
        X500Name subject = certificate.getSubject();
        SubjectPublicKeyInfo key = certificate.getSubjectPublicKeyInfo();
        boolean sm2 = certificate.getSignatureAlgorithm().getAlgorithm().getId().startsWith("1.2.156");
        JsonObject cert = new JsonObject();
        cert.addProperty("country", rdn(subject, BCStyle.C));
        cert.addProperty("from", String.format("%tF %<tT", certificate.getStartDate().getDate()));
        cert.addProperty("hashAlg", sm2 ? "SM3" : "SHA256");
        cert.addProperty("issuer", certificate.getIssuer().toString());
        cert.addProperty("pubKey", Base64.getEncoder().encodeToString(key.getPublicKeyData().getBytes()));
        cert.addProperty("serialNum", certificate.getSerialNumber().getValue().toString(16));
        cert.addProperty("signAlg", sm2 ? "SM2" : "RSA");
        cert.addProperty("to", String.format("%tF %<tT", certificate.getEndDate().getDate()));
        cert.addProperty("version", String.valueOf(certificate.getVersionNumber()));
        cert.addProperty("user", rdn(subject, BCStyle.CN));
        return cert;
    }

    private static String rdn(X500Name name, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        return name.getRDNs(type).length > 0 ? IETFUtils.valueToString(name.getRDNs(type)[0].getFirst().getValue()) : "";
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/MobileShield/mobileshield.do";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
