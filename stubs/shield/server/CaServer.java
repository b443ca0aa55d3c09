/*
 * A daemon thread accepts loopback connections one at a time, reads a single line and writes back
 * handle's reply, which is synchronized so account changes and the certificate serial counter are
 * updated one request at a time. Requests with a serviceType go to CertOperations; the rest
 * dispatch by command in answer, which stores a new account under "user|keyType" on Register or
 * RegistCert*, and otherwise needs an existing unrevoked account and, where pinField names a
 * field, a matching PIN. Parse or crypto exceptions become BAD_DATA, and finish adds the code,
 * message and an empty SignV to every reply.
 */
package shield.server;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import quatetix.saas.mobileshield.sdk.SdkException;
import shield.partition.SM2Partition;
import vendor.gm.core.engine.Sm2Context;
import vendor.gm.core.engine.Sm2Crypto;
import vendor.gm.core.engine.Sm2Result;

/**
 * Stands in for the mobile-shield CA server (not to be had): one JSON line in, one JSON line out, over
 * TCP on loopback (SdkConfig.host/port or the business_ip/business_port resources point at it).
 * It keeps, per user and key type, the server share of the split SM2 or RSA key and the PIN hash
 * (Base64(SM3(pin + user))), issues X.509 certificates for the joint public key under its own SM2 CA key,
 * and completes co-signatures and co-decryptions whose device side is shield.partition. BAT_DEC_Data_BX
 * decrypts each item's token (SM2, to the encryption certificate the CA issued) with the encryption key
 * the CA keeps. Requests that name a serviceType (CertOperate, RevokeCertHg, RandomSXCA,
 * BusinesscodeSXCA) go to CertOperations.
 */
public class CaServer implements Closeable {

    public static final String OK = "0x00000000";
    static final String NO_COMMAND = "0x0A000001";
    static final String NO_KEY = "0x0A000002";
    static final String WRONG_PIN = "0x0A000003";
    static final String BAD_DATA = "0x0A000004";
    static final String REVOKED = "0x0A000005";

    /** Key per user and key type ("SM2", "RSA1024", "RSA2048"). */
    public static class Account {
        public String keyType;
        public String pinHash;
        public BigInteger share;
        public BigInteger modulus;
        public ECPoint point;
        public byte[] publicKey;
        public byte[] certificate;
        public byte[] encCertificate;
        public byte[] encPrivate;
        /** The encryption certificate's private key, kept as a CA's key centre keeps it. */
        public BigInteger encKey;
        public boolean revoked;
        /** Co-signatures made with the key, as the post-info signinfo command lists them. */
        public final List<JsonObject> signs = new ArrayList<>();
    }

    private static final Sm2Context SM2 = Sm2Context.getInstance();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private final BigInteger caKey = new BigInteger(255, random).add(BigInteger.ONE);
    private final X500Name caName = new X500Name("CN=Shield Test CA");
    private long serial = 1;
    private final CertOperations operations = new CertOperations(this);

    /** port 0 takes a free one */
    public CaServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ca-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Account account(String user, String keyType) {
        return accounts.get(user + "|" + keyType);
    }

    /** Deletes a user's key (post-info delKey); false when there is none. */
    public boolean remove(String user, String keyType) {
        return accounts.remove(user + "|" + keyType) != null;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(handle(line) + "\n");
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    synchronized String handle(String line) {
        JsonObject data = new JsonObject();
        JsonObject info = new JsonObject();
        JsonObject reply = new JsonObject();
        String code = OK;
        try {
            JsonObject request = JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("Data");
            if (text(request, "serviceType") != null) {
                // the result as CertOperator (body), CertRequestDispatcher (certificate), CertServiceImpl (response),
                // CertRequestHandler (applyResult) and RequestManager2 (data) read it
                JsonObject result = new JsonObject();
                code = operations.answer(request, result);
                for (String holder : new String[]{"body", "certificate", "response", "applyResult"}) {
                    JsonObject wrap = new JsonObject();
                    wrap.add("responseCert", result);
                    reply.add(holder, wrap);
                }
                reply.add("data", result);
                return finish(code, data, info, reply);
            }
            String command = text(request, "command");
            data.addProperty("command", command);
            code = answer(command, request, data, info);
        } catch (RuntimeException | IOException | CryptoException e) {
            code = BAD_DATA;
        }
        return finish(code, data, info, reply);
    }

    private static String finish(String code, JsonObject data, JsonObject info, JsonObject reply) {
        data.addProperty("code", code);
        data.addProperty("message", OK.equals(code) ? "success" : "failed: " + code);
        data.addProperty("result", code);
        data.addProperty("msg", data.get("message").getAsString());
        data.add("responseInfo", info);
        JsonObject sign = new JsonObject();
        sign.addProperty("signAlgorithm", "");
        sign.addProperty("signature", "");
        reply.add("Data", data);
        reply.add("SignV", sign);
        return reply.toString();
    }

    private String answer(String command, JsonObject request, JsonObject data, JsonObject info) throws IOException, CryptoException {
        String user = text(request, "userId") != null ? text(request, "userId") : text(request, "username");
        String keyType = text(request, "keyType");
        boolean rsa = keyType != null && keyType.startsWith("RSA");
        if ("Register".equals(command) || command != null && command.startsWith("RegistCert")) {
            String pin = "Register".equals(command) ? text(request, "inputA") : text(request, "pin");
            Account account = rsa ? registerRsa(request.get("keyLen").getAsInt(), info) : registerSm2(bytes(request,
                    "Register".equals(command) ? "inputC" : "p1"), info);
            account.keyType = keyType;
            account.pinHash = pin;
            accounts.put(user + "|" + keyType, account);
            if (!"Register".equals(command)) {
                issue(account, user, text(request, "dn"), info);
            }
            return OK;
        }
        Account account = accounts.get(user + "|" + keyType);
        if (account == null) {
            return NO_KEY;
        }
        if (account.revoked) {
            return REVOKED;
        }
        String pinField = pinField(command);
        if (pinField != null && !pinMatches(account, user, text(request, pinField))) {
            return WRONG_PIN;
        }
        switch (command) {
            case "checkPin":
                return OK;
            case "changePin":
                account.pinHash = text(request, "inputA");
                return OK;
            case "Sign":
                String signed = rsa ? rsaPart(account, bytes(request, "inputB"), info, "detail") : coSign(account, request, info);
                JsonObject record = new JsonObject();
                record.addProperty("signstr", text(request, "inputB"));
                record.addProperty("signtime", String.format("%tF %<tT", new Date()));
                record.addProperty("username", user);
                record.addProperty("result", signed);
                record.addProperty("clientType", text(request, "clientType"));
                account.signs.add(record);
                return signed;
            case "DataDec":
                return rsa ? rsaPart(account, bytes(request, "inputA"), info, "decryptDetail")
                        : put(info, "cipherText", raw(stepDown(account, bytes(request, "inputA"))));
            case "DataDecServer":
                return put(info, "stepKey", raw(stepDown(account, bytes(request, "inputC"))));
            case "DEC_ENV_BX":
            case "DEC_ENV_GLD":
            case "DecGBEnvByServer":
                return openEnvelope(account, bytes(request, "inputA"), bytes(request, "inputC"));
            case "Verify":
                return verify(account, bytes(request, "inputA"), bytes(request, "inputB")) ? OK : BAD_DATA;
            case "GenCert_fjjh":
                JsonElement certInfo = request.get("inputA");
                String subject = certInfo != null && certInfo.isJsonObject() ? text(certInfo.getAsJsonObject(), "subject") : null;
                return issue(account, user, subject, info);
            case "GenCert":
            case "GenCert_UserInfo":
            case "CertUpdate":
            case "UpdateCertSWCA":
                return issue(account, user, null, info);
            case "ImportP10":
                CertificationRequest csr = CertificationRequest.getInstance(bytes(request, "inputA"));
                if (!Arrays.equals(csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded(), spki(account))) {
                    return BAD_DATA;
                }
                return issue(account, user, csr.getCertificationRequestInfo().getSubject().toString(), info);
            case "CertRevoke":
            case "RevokeCertSWCA":
                account.revoked = true;
                return OK;
            case "BAT_DEC_Data_BX":
                if (account.encKey == null) {
                    return CertOperations.NO_CERT;
                }
                JsonArray items = new JsonArray();
                for (JsonElement item : request.getAsJsonArray("items")) {
                    JsonObject clear = item.getAsJsonObject().deepCopy();
                    try {
                        clear.addProperty("token", b64(Sm2Crypto.decrypt(BigIntegers.asUnsignedByteArray(32, account.encKey),
                                bytes(clear, "token"))));
                    } catch (SdkException e) {
                        return BAD_DATA;
                    }
                    items.add(clear);
                }
                data.add("bxCipherDecObjs", items);
                return OK;
            default:
                return NO_COMMAND;
        }
    }

    /** The request field that carries the PIN (hash), for commands that check it. */
    private static String pinField(String command) {
        switch (command) {
            case "Sign":
            case "GenCert":
            case "GenCert_UserInfo":
            case "CertUpdate":
                return "inputA";
            case "DataDec":
            case "DataDecServer":
            case "DEC_ENV_BX":
            case "DEC_ENV_GLD":
            case "DecGBEnvByServer":
            case "checkPin":
            case "changePin":
            case "GenCert_fjjh":
            case "ImportP10":
            case "UpdateCertSWCA":
            case "RevokeCertSWCA":
            case "BAT_DEC_Data_BX":
                return "inputB";
            default:
                return null;
        }
    }

    /** The hash, or the PIN itself where a command sends it plain; GenCert with an OperationRequest sends none. */
    private static boolean pinMatches(Account account, String user, String pin) {
        if (pin == null) {
            return true;
        }
        return pin.equals(account.pinHash) || pinHash(pin + user).equals(account.pinHash);
    }

    public static String pinHash(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] digest = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        sm3.update(bytes, 0, bytes.length);
        sm3.doFinal(digest, 0);
        return Base64.getEncoder().encodeToString(digest);
    }

    /** P1 = d1^-1 G from the device; the joint key P = d2^-1 P1 - G. */
    private Account registerSm2(byte[] p1, JsonObject info) {
        Account account = new Account();
        account.share = scalar();
        account.point = point(p1).multiply(account.share.modInverse(SM2.n)).subtract(SM2.g).normalize();
        account.publicKey = raw(account.point);
        info.addProperty("signature", b64(account.publicKey));
        return account;
    }

    /** A fresh RSA key split as d = d1 + d2 mod phi(n): d1 goes to the device, the server keeps d2. */
    private Account registerRsa(int bits, JsonObject info) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, random);
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
            BigInteger phi = key.getPrimeP().subtract(BigInteger.ONE).multiply(key.getPrimeQ().subtract(BigInteger.ONE));
            BigInteger d1 = new BigInteger(bits - 1, random);
            Account account = new Account();
            account.modulus = key.getModulus();
            account.share = key.getPrivateExponent().subtract(d1).mod(phi);
            account.publicKey = rsaStruct(bits, key.getModulus(), key.getPublicExponent());
            info.addProperty("status", b64(account.publicKey));
            info.addProperty("code", b64(rsaStruct(bits, key.getModulus(), d1)));
            return account;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] rsaStruct(int bits, BigInteger modulus, BigInteger exponent) {
        byte[] out = new byte[516];
        out[0] = (byte) bits;
        out[1] = (byte) (bits >> 8);
        System.arraycopy(BigIntegers.asUnsignedByteArray(256, modulus), 0, out, 4, 256);
        System.arraycopy(BigIntegers.asUnsignedByteArray(256, exponent), 0, out, 260, 256);
        return out;
    }

    private String rsaPart(Account account, byte[] value, JsonObject info, String field) {
        int length = (account.modulus.bitLength() + 7) / 8;
        BigInteger part = new BigInteger(1, value).modPow(account.share, account.modulus);
        return put(info, field, BigIntegers.asUnsignedByteArray(length, part));
    }

    /** e (32 bytes) in inputB, Q1 = k1 G in inputC. */
    private String coSign(Account account, JsonObject request, JsonObject info) {
        byte[] e = bytes(request, "inputB");
        ECPoint q1 = point(bytes(request, "inputC"));
        if (e.length != 32) {
            return BAD_DATA;
        }
        BigInteger n = SM2.n;
        BigInteger r;
        BigInteger k2;
        BigInteger k3;
        do {
            k2 = scalar();
            k3 = scalar();
            ECPoint x = q1.multiply(k3).add(SM2.g.multiply(k2)).normalize();
            r = new BigInteger(1, e).add(x.getAffineXCoord().toBigInteger()).mod(n);
        } while (r.signum() == 0);
        put(info, "signR", BigIntegers.asUnsignedByteArray(32, r));
        put(info, "signS2", BigIntegers.asUnsignedByteArray(32, account.share.multiply(k3).mod(n)));
        return put(info, "signS3", BigIntegers.asUnsignedByteArray(32, account.share.multiply(r.add(k2)).mod(n)));
    }

    /** d2^-1 times the point at the head of value. */
    private ECPoint stepDown(Account account, byte[] value) {
        return point(value).multiply(account.share.modInverse(SM2.n));
    }

    /** The server completes the decryption itself: d C1 = d2^-1 T1 - C1, checked against C3. */
    private String openEnvelope(Account account, byte[] t1, byte[] cipher) {
        byte[] xy = raw(stepDown(account, t1).subtract(point(cipher)));
        return SM2Partition.openCipher(xy, cipher) != null ? OK : BAD_DATA;
    }

    private boolean verify(Account account, byte[] plain, byte[] signature) {
        if (account.modulus != null) {
            BigInteger e = new BigInteger(1, Arrays.copyOfRange(account.publicKey, 260, 516));
            return new BigInteger(1, signature).modPow(e, account.modulus).equals(new BigInteger(1, plain));
        }
        Sm2Result result = new Sm2Result();
        result.r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        result.s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        SM2.sm2Verify(plain, account.point, result.r, result.s, result);
        return result.r.equals(result.R);
    }

    /** An X.509 certificate for the joint public key, signed SM3withSM2 by the CA key. */
    private String issue(Account account, String user, String subject, JsonObject info) throws IOException, CryptoException {
        account.certificate = certificate(SubjectPublicKeyInfo.getInstance(spki(account)),
                new X500Name(subject != null && !subject.isEmpty() ? subject : "CN=" + user),
                new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        String cert = b64(account.certificate);
        for (String field : new String[]{"token", "value", "result", "trace"}) {
            info.addProperty(field, cert);
        }
        return OK;
    }

    /** Whether the certificate's signature is the CA key's. */
    boolean issued(Certificate certificate) throws IOException {
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, new ECPublicKeyParameters(SM2.g.multiply(caKey).normalize(), new ECDomainParameters(SM2.curve, SM2.g, SM2.n)));
        byte[] tbs = certificate.getTBSCertificate().getEncoded(ASN1Encoding.DER);
        verifier.update(tbs, 0, tbs.length);
        return verifier.verifySignature(certificate.getSignature().getBytes());
    }

    /** An X.509 certificate for the key, signed SM3withSM2 by the CA key. */
    byte[] certificate(SubjectPublicKeyInfo key, X500Name subject, Date notAfter) throws IOException, CryptoException {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(serial++));
        tbs.setIssuer(caName);
        tbs.setSubject(subject);
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000L)));
        tbs.setEndDate(new Time(notAfter));
        tbs.setSubjectPublicKeyInfo(key);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        tbs.setSignature(algorithm);
        TBSCertificate certificate = tbs.generateTBSCertificate();
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(caKey,
                new ECDomainParameters(SM2.curve, SM2.g, SM2.n)), random));
        byte[] encoded = certificate.getEncoded(ASN1Encoding.DER);
        signer.update(encoded, 0, encoded.length);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certificate);
        v.add(algorithm);
        v.add(new DERBitString(signer.generateSignature()));
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }

    static byte[] spki(Account account) throws IOException {
        if (account.modulus != null) {
            BigInteger e = new BigInteger(1, Arrays.copyOfRange(account.publicKey, 260, 516));
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new RSAPublicKey(account.modulus, e)).getEncoded(ASN1Encoding.DER);
        }
        return sm2Key(account.point).getEncoded(ASN1Encoding.DER);
    }

    static SubjectPublicKeyInfo sm2Key(ECPoint point) {
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), point.getEncoded(false));
    }

    BigInteger scalar() {
        BigInteger k;
        do {
            k = new BigInteger(256, random);
        } while (k.signum() == 0 || k.compareTo(SM2.n) >= 0);
        return k;
    }

    static ECPoint point(byte[] raw) {
        byte[] encoded = new byte[65];
        encoded[0] = 4;
        System.arraycopy(raw, 0, encoded, 1, 64);
        return SM2.curve.decodePoint(encoded);
    }

    static byte[] raw(ECPoint p) {
        return Arrays.copyOfRange(p.normalize().getEncoded(false), 1, 65);
    }

    private static String put(JsonObject info, String field, byte[] value) {
        info.addProperty(field, b64(value));
        return OK;
    }

    static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] bytes(JsonObject o, String field) {
        return Base64.getDecoder().decode(text(o, field));
    }

    static String b64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }
}
