package shield.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import vendor.gm.core.engine.Sm2Context;
import vendor.gm.core.engine.Sm2Crypto;

/**
 * Stands in for the CA server's services that a request names by serviceType (not to be had), part of
 * CaServer: CertOperate (certificate orders and their issue), RevokeCertHg, RandomSXCA and
 * BusinesscodeSXCA, as CertOperator, CertRequestDispatcher, CertServiceImpl, CertRequestHandler and
 * RequestManager2 send them. A request names the
 * user's key at the CA by host (the CA user) and algorithm, and proves the PIN with credential =
 * Base64(SM3(pin + user)), the hash the key was registered with.
 * NEW_CERT and INFO_CHANGE (a change of the certificate of an issued order's envSn) open an order
 * (tradeNo, orderNo, caOrderId) for the portal's order tradeid; certType "mf" is free, any other order
 * stays unpaid until UPDATE_BUS_STATUS with Ext1 "Y" names it (Ext3: any of its numbers) while the
 * portal holds its order paid (/caorder/queryOrderDetail at app.host: status 4), else that answers EC327.
 * UPDATE_BUS_STATUS also binds envSn to the order.
 * UPLOAD_KEY takes the user's key for the order of envSn; OBTAIN_CERT issues the signing certificate
 * and, for SM2, an encryption certificate whose private key comes as an SM2EnvelopedKey (GM/T 0009:
 * an SM4 key enveloped (SM2) to the signing key, the private key under it in SM4-ECB).
 * UPDATE_CERT, LOST_REPLACE and DAMAGE_REPLACE open an order as NEW_CERT does.
 * GenerateCertThird issues a certificate (subject dn, certValidityPeriod in days; or for the key and
 * subject of a PKCS#10 csr, which must be the user's key); DelayCertThird re-issues the signing or
 * encryption certificate to a new end date (deadline, epoch ms), UpdateCertThird the signing
 * certificate for a year, UpdateCertUserInfoThird for a year under a new subject dn. CertLegal checks
 * that a certificate (cert) is signed by the CA and holds the user's key. REVOKE_CERT, RevokeCertThird
 * and RevokeCertHg (its credential is the PIN itself) revoke the user's key (no later use, signing
 * included) and describe its certificate; SEARCH_INFO and RECOVER_KEY (with the enveloped encryption
 * key) give the user's certificates and the order their key was uploaded for. RandomSXCA gives a
 * fresh random (randomB). EXCEPTION_HANDLING, UNLOCK_CERT, STORE_BASE_INFO, STOP_BUS, UPLOAD_ATTACHMENT
 * and BusinesscodeSXCA carry nothing to act on: they are acknowledged (success).
 * Order answers carry success and code: EC327 envSn is bound to no paid order, EC328 this device has
 * already uploaded its key, EC364 another device or key has; 0X00000057 the certificate exists.
 */
class CertOperations {

    static final String NO_ORDER = "0x0A000006";
    static final String NO_CERT = "0x0A000007";
    static final String CERT_EXISTS = "0X00000057";
    private static final long DAY = 24L * 3600 * 1000;

    static class Order {
        String tradeId;
        String tradeNo;
        String orderNo;
        String caOrderId;
        X500Name subject;
        boolean paid;
        boolean issued;
        CaServer.Account account;
        String deviceId;
    }

    private final CaServer ca;
    /** Each order under its tradeNo, orderNo, caOrderId and bound envSn. */
    private final Map<String, Order> orders = new HashMap<>();
    private int next = 1;

    CertOperations(CaServer ca) {
        this.ca = ca;
    }

    String answer(JsonObject data, JsonObject result) throws IOException, CryptoException {
        JsonObject p = data.has("params") && data.get("params").isJsonObject() ? data.getAsJsonObject("params") : new JsonObject();
        String action = CaServer.text(data, "action");
        String service = CaServer.text(data, "serviceType");
        if (Arrays.asList("NEW_CERT", "INFO_CHANGE", "UPDATE_CERT", "LOST_REPLACE", "DAMAGE_REPLACE").contains(action)) {
            return open(action, p, result);
        }
        if ("RandomSXCA".equals(service)) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            result.addProperty("randomB", CaServer.b64(random));
            return CaServer.OK;
        }
        if ("BusinesscodeSXCA".equals(service) || Arrays.asList("EXCEPTION_HANDLING", "UNLOCK_CERT", "STORE_BASE_INFO",
                "STOP_BUS", "UPLOAD_ATTACHMENT").contains(action)) {
            result.addProperty("success", true);
            return CaServer.OK;
        }
        if ("UPDATE_BUS_STATUS".equals(action)) {
            Order order = orders.get(CaServer.text(p, "ext3"));
            if (order == null) {
                return NO_ORDER;
            }
            if (!empty(CaServer.text(p, "envSn"))) {
                orders.put(CaServer.text(p, "envSn"), order);
            }
            if ("Y".equals(CaServer.text(p, "ext1")) && !order.paid && !portalPaid(order.tradeId)) {
                return "EC327";
            }
            order.paid |= "Y".equals(CaServer.text(p, "ext1"));
            return done(order, result);
        }
        if ("UPLOAD_KEY".equals(action) || "OBTAIN_CERT".equals(action)) {
            return forOrder(action, data, orders.get(CaServer.text(p, "envSn")), result);
        }
        if ("RevokeCertHg".equals(service)) {
            action = service;
            data.addProperty("credential", CaServer.pinHash(CaServer.text(data, "credential") + CaServer.text(data, "host")));
        } else if (!Arrays.asList("GenerateCertThird", "DelayCertThird", "UpdateCertThird", "UpdateCertUserInfoThird", "CertLegal",
                "RevokeCertThird", "REVOKE_CERT", "SEARCH_INFO", "RECOVER_KEY").contains(action)) {
            return CaServer.NO_COMMAND;
        }
        CaServer.Account account = ca.account(CaServer.text(data, "host"), CaServer.text(data, "algorithm"));
        String refused = check(account, data);
        if (refused != null) {
            return refused;
        }
        if ("GenerateCertThird".equals(action)) {
            if (account.certificate != null) {
                return CERT_EXISTS;
            }
            String dn = CaServer.text(p, "dn");
            if (!empty(CaServer.text(p, "csr"))) {
                CertificationRequestInfo csr = CertificationRequest.getInstance(Base64.getDecoder().decode(CaServer.text(p, "csr"))).getCertificationRequestInfo();
                if (!Arrays.equals(csr.getSubjectPublicKeyInfo().getEncoded(), CaServer.spki(account))) {
                    return CaServer.BAD_DATA;
                }
                dn = csr.getSubject().toString();
            }
            int days = p.has("certValidityPeriod") && p.get("certValidityPeriod").getAsInt() > 0 ? p.get("certValidityPeriod").getAsInt() : 365;
            issue(account, new X500Name(empty(dn) ? "CN=" + CaServer.text(data, "host") : dn), new Date(System.currentTimeMillis() + days * DAY), result);
            describe(account.certificate, result);
            return CaServer.OK;
        }
        if (account.certificate == null) {
            return NO_CERT;
        }
        if ("CertLegal".equals(action)) {
            Certificate legal = Certificate.getInstance(Base64.getDecoder().decode(CaServer.text(p, "cert")));
            if (!ca.issued(legal) || !Arrays.equals(legal.getSubjectPublicKeyInfo().getEncoded(), CaServer.spki(account))) {
                return CaServer.BAD_DATA;
            }
            describe(legal.getEncoded(), result);
            return CaServer.OK;
        }
        if (Arrays.asList("REVOKE_CERT", "RevokeCertThird", "RevokeCertHg").contains(action)) {
            account.revoked = true;
            result.addProperty("success", true);
            result.addProperty("signCert", CaServer.b64(account.certificate));
            describe(account.certificate, result);
            return CaServer.OK;
        }
        if ("SEARCH_INFO".equals(action) || "RECOVER_KEY".equals(action)) {
            result.addProperty("success", true);
            result.addProperty("signCert", CaServer.b64(account.certificate));
            if (account.encCertificate != null) {
                result.addProperty("encCert", CaServer.b64(account.encCertificate));
            }
            if ("RECOVER_KEY".equals(action) && account.encPrivate != null) {
                result.addProperty("encPrivate", CaServer.b64(account.encPrivate));
            }
            for (Order order : orders.values()) {
                if (order.account == account) {
                    return done(order, result);
                }
            }
            return CaServer.OK;
        }
        boolean enc = "DelayCertThird".equals(action) && "ENC_CERT".equals(CaServer.text(p, "delayCertType"));
        byte[] old = enc ? account.encCertificate : account.certificate;
        if (old == null) {
            return NO_CERT;
        }
        Certificate certificate = Certificate.getInstance(old);
        boolean newSubject = "UpdateCertUserInfoThird".equals(action);
        if (newSubject && empty(CaServer.text(p, "dn"))) {
            return CaServer.BAD_DATA;
        }
        byte[] renewed = ca.certificate(certificate.getSubjectPublicKeyInfo(), newSubject ? new X500Name(CaServer.text(p, "dn")) : certificate.getSubject(),
                new Date("DelayCertThird".equals(action) ? Long.parseLong(CaServer.text(p, "deadline")) : System.currentTimeMillis() + 365 * DAY));
        if (enc) {
            account.encCertificate = renewed;
        } else {
            account.certificate = renewed;
        }
        result.addProperty("signCert", CaServer.b64(account.certificate));
        if (account.encCertificate != null) {
            result.addProperty("encCert", CaServer.b64(account.encCertificate));
        }
        describe(renewed, result);
        return CaServer.OK;
    }

    private String open(String action, JsonObject p, JsonObject result) {
        String commonName = CaServer.text(p, "commonName");
        if (empty(commonName) || empty(CaServer.text(p, "paperId")) || empty(CaServer.text(p, "tradeid"))) {
            return CaServer.BAD_DATA;
        }
        if ("INFO_CHANGE".equals(action)) {
            Order old = orders.get(CaServer.text(p, "oldenvsn"));
            if (old == null || !old.issued) {
                return NO_ORDER;
            }
        }
        Order order = new Order();
        int n = next++;
        order.tradeNo = "T" + n;
        order.orderNo = "O" + n;
        order.caOrderId = "CA" + n;
        order.tradeId = CaServer.text(p, "tradeid");
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "CN");
        if (!empty(CaServer.text(p, "unitName"))) {
            subject.addRDN(BCStyle.O, CaServer.text(p, "unitName"));
        }
        order.subject = subject.addRDN(BCStyle.CN, commonName).build();
        order.paid = "mf".equals(CaServer.text(p, "certType"));
        orders.put(order.tradeNo, order);
        orders.put(order.orderNo, order);
        orders.put(order.caOrderId, order);
        return done(order, result);
    }

    private String forOrder(String action, JsonObject data, Order order, JsonObject result) throws IOException, CryptoException {
        if ("UPLOAD_KEY".equals(action)) {
            if (order == null || !order.paid) {
                return refuse("EC327", result);
            }
            CaServer.Account account = ca.account(CaServer.text(data, "host"), CaServer.text(data, "algorithm"));
            String refused = check(account, data);
            if (refused != null || order.issued) {
                return refused != null ? refused : CERT_EXISTS;
            }
            if (order.account != null) {
                boolean same = order.account == account && order.deviceId.equals(CaServer.text(data, "deviceId"));
                return refuse(same ? "EC328" : "EC364", result);
            }
            order.account = account;
            order.deviceId = CaServer.text(data, "deviceId");
            return done(order, result);
        }
        if (order == null) {
            return NO_ORDER;
        }
        String refused = order.account == null ? CaServer.NO_KEY : check(order.account, data);
        if (refused != null || order.issued) {
            return refused != null ? refused : CERT_EXISTS;
        }
        issue(order.account, order.subject, new Date(System.currentTimeMillis() + 365 * DAY), result);
        order.issued = true;
        return done(order, result);
    }

    /** Whether the portal at app.host holds its CA order paid (only Alipay's notice pays one there). */
    private static boolean portalPaid(String orderId) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://" + System.getProperty("app.host", "127.0.0.1:3784")
                    + "/api/app/caorder/queryOrderDetail?orderId=" + URLEncoder.encode(orderId, "UTF-8")).openConnection();
            http.setRequestMethod("POST");
            try (Reader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement data = JsonParser.parseReader(in).getAsJsonObject().get("data");
                return data != null && data.isJsonObject() && data.getAsJsonObject().get("status").getAsInt() == 4;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** NO_KEY or WRONG_PIN, or null when the request's credential is the key's PIN hash. */
    private static String check(CaServer.Account account, JsonObject data) {
        if (account == null || account.revoked) {
            return CaServer.NO_KEY;
        }
        return account.pinHash.equals(CaServer.text(data, "credential")) ? null : CaServer.WRONG_PIN;
    }

    /** The signing certificate and, for an SM2 key, the encryption certificate and its enveloped key. */
    private void issue(CaServer.Account account, X500Name subject, Date notAfter, JsonObject result) throws IOException, CryptoException {
        account.certificate = ca.certificate(SubjectPublicKeyInfo.getInstance(CaServer.spki(account)), subject, notAfter);
        result.addProperty("signCert", CaServer.b64(account.certificate));
        if (account.point != null) {
            BigInteger key = ca.scalar();
            ECPoint point = Sm2Context.getInstance().g.multiply(key).normalize();
            account.encCertificate = ca.certificate(CaServer.sm2Key(point), subject, notAfter);
            account.encKey = key;
            try {
                account.encPrivate = envelope(account.point, key, point);
            } catch (Exception e) {
                throw new CryptoException("envelope", e);
            }
            result.addProperty("encCert", CaServer.b64(account.encCertificate));
            result.addProperty("encPrivate", CaServer.b64(account.encPrivate));
        }
    }

    /** SEQUENCE {sm4 AlgorithmIdentifier, SM2Cipher {x, y, hash, cipher}, BIT STRING public key, BIT STRING private key}. */
    private static byte[] envelope(ECPoint signKey, BigInteger key, ECPoint encKey) throws Exception {
        byte[] sm4 = new byte[16];
        new SecureRandom().nextBytes(sm4);
        byte[] c = Sm2Crypto.encrypt(CaServer.raw(signKey), sm4);
        SM4Engine engine = new SM4Engine();
        engine.init(true, new KeyParameter(sm4));
        byte[] d = BigIntegers.asUnsignedByteArray(32, key);
        byte[] wrapped = new byte[32];
        engine.processBlock(d, 0, wrapped, 0);
        engine.processBlock(d, 16, wrapped, 16);
        ASN1EncodableVector cipher = new ASN1EncodableVector();
        cipher.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 0, 32))));
        cipher.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 32, 64))));
        cipher.add(new DEROctetString(Arrays.copyOfRange(c, 64, 96)));
        cipher.add(new DEROctetString(Arrays.copyOfRange(c, 96, c.length)));
        ASN1EncodableVector envelope = new ASN1EncodableVector();
        envelope.add(new AlgorithmIdentifier(GMObjectIdentifiers.sms4_ecb));
        envelope.add(new DERSequence(cipher));
        envelope.add(new DERBitString(encKey.getEncoded(false)));
        envelope.add(new DERBitString(wrapped));
        return new DERSequence(envelope).getEncoded();
    }

    /** The fields of CertDetailInfo. */
    private static void describe(byte[] der, JsonObject result) {
        Certificate certificate = Certificate.getInstance(der);
        result.addProperty("serialNumber", certificate.getSerialNumber().getValue().toString(16));
        result.addProperty("issuer", certificate.getIssuer().toString());
        result.addProperty("subject", certificate.getSubject().toString());
        result.addProperty("notBefore", String.format("%tF %<tT", certificate.getStartDate().getDate()));
        result.addProperty("notAfter", String.format("%tF %<tT", certificate.getEndDate().getDate()));
        result.addProperty("publicKey", Base64.getEncoder().encodeToString(certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
    }

    private static String done(Order order, JsonObject result) {
        result.addProperty("success", true);
        result.addProperty("tradeNo", order.tradeNo);
        result.addProperty("orderNo", order.orderNo);
        result.addProperty("caOrderId", order.caOrderId);
        return CaServer.OK;
    }

    private static String refuse(String code, JsonObject result) {
        result.addProperty("success", false);
        result.addProperty("code", code);
        return CaServer.OK;
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }
}
