package portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the trade center behind the portal (transaction): the signing and decrypting channels of
 * /api/app/trade/* and the chain's /api/app/appchain/getBidInfoByHash. The trade center's own side (the
 * bidder's PC page that shows the QR code) opens a task with {@link #openSigning} or {@link #openDecrypting}
 * (test code): files to sign, or bid keys encrypted to the bidder's encryption certificate. The bidder who
 * scans the code gets a channel (uuid); the trade center hands out each file's SM3 digest with the public key
 * of the signing certificate to use and verifies every signature uploaded against that certificate; it hands
 * out the encrypted keys and checks every clear text uploaded. A file whose signature verified goes on the
 * chain: its record encrypted under a new AES key, that key encrypted to the bidder's certificate.
 * The bidder's certificates are the ones the CA issued for them, as the app reported them (CaOrders).
 */
public class Trades {
    public static final int SIGN = 3;
    public static final int DECRYPT = 4;
    /** The server's code of the SM2 (256) certificate algorithm, as the app sends it (EnumCertAlgorithm.getValue). */
    private static final int SM2_256 = 2;
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What a QR code stands for, and its channel once a bidder scanned it. */
    public static class Task {
        public final String qrCode;
        public final String userId;
        public final int channelType;
        public final String projectName;
        public final String caId;
        public final String caUserId;
        final byte[] signCert;
        final byte[] encCert;
        public String uuid;
        public boolean closed;
        /** EnumSignType's value: 1 CA, 2 PUHUA (the mini program); the scan may ask for one. */
        public int signType = 1;
        public final List<Doc> docs = new ArrayList<>();
        public final List<Key> keys = new ArrayList<>();

        Task(String qrCode, String userId, int channelType, String projectName, String[] certificate) {
            this.qrCode = qrCode;
            this.userId = userId;
            this.channelType = channelType;
            this.projectName = projectName;
            this.caId = certificate[0];
            this.caUserId = certificate[1];
            this.signCert = Base64.getDecoder().decode(certificate[2]);
            this.encCert = Base64.getDecoder().decode(certificate[3]);
        }
    }

    /** A file to sign: its digest, and the signature that verified or the error the app reported. */
    public static class Doc {
        public final String fileDigest;
        public String signature;
        public String errorMsg;

        Doc(String fileDigest) {
            this.fileDigest = fileDigest;
        }
    }

    /** A bid key: its cipher text to the bidder, and the clear text the app uploaded once it matched. */
    public static class Key {
        public final String ciphertext;
        final String clearText;
        public String uploaded;
        public String errorMsg;

        Key(String ciphertext, String clearText) {
            this.ciphertext = ciphertext;
            this.clearText = clearText;
        }
    }

    private static final Map<String, Task> tasks = new HashMap<>();
    private static final Map<String, Task> channels = new HashMap<>();
    /** Bid records on the chain, by file hash. */
    private static final Map<String, List<JSONObject>> chain = new HashMap<>();

    /** The trade center's PC page: a QR code for the user to sign the digests of these files. */
    public static synchronized Task openSigning(String qrCode, String userId, String projectName, int files) {
        Task task = new Task(qrCode, userId, SIGN, projectName, certificate(userId));
        for (int i = 0; i < files; i++) {
            byte[] file = new byte[1024];
            RANDOM.nextBytes(file);
            task.docs.add(new Doc(Base64.getEncoder().encodeToString(sm3(file))));
        }
        tasks.put(qrCode, task);
        return task;
    }

    /** The trade center's PC page: a QR code for the user to decrypt this many bid keys (AES-128) sealed to them. */
    public static synchronized Task openDecrypting(String qrCode, String userId, int keys) {
        Task task = new Task(qrCode, userId, DECRYPT, null, certificate(userId));
        for (int i = 0; i < keys; i++) {
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            task.keys.add(new Key(seal(task.encCert, key), Base64.getEncoder().encodeToString(key)));
        }
        tasks.put(qrCode, task);
        return task;
    }

    /** The user's certificates as the app reported them issued: caId, caUserId, signing and encryption certificate. */
    private static String[] certificate(String userId) {
        String[] certificate = CaOrders.certificate(userId);
        if (certificate == null) {
            throw new IllegalStateException("no certificate issued to " + userId);
        }
        return certificate;
    }

    /** POST {userId, qrCode, channelType, signType}: the channel's uuid; needSignature for a signing channel. */
    static synchronized void channelUuid(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String user = state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Task task = tasks.get(body.getString("qrCode"));
        if (user == null || !user.equals(body.getString("userId"))) {
            PortalServer.reply(exchange, 1, "请先登录", null);
        } else if (task == null || task.channelType != body.getIntValue("channelType")) {
            PortalServer.reply(exchange, 1, "二维码无效", null);
        } else if (!task.userId.equals(user)) {
            PortalServer.reply(exchange, 1, "无权操作该项目", null);
        } else if (task.closed) {
            PortalServer.reply(exchange, 1, "交易通道已关闭", null);
        } else {
            if (task.uuid == null) {
                task.uuid = UUID.randomUUID().toString();
                channels.put(task.uuid, task);
            }
            if (body.getInteger("signType") != null) {
                task.signType = body.getInteger("signType");
            }
            JSONObject data = new JSONObject();
            data.put("uuid", task.uuid);
            data.put("needSignature", task.channelType == SIGN);
            PortalServer.reply(exchange, 0, "成功", data);
        }
    }

    /** The open channel of the body's uuid for its user, else null (answered). */
    private static Task channel(HttpExchange exchange, JSONObject body, int type) throws IOException {
        Task task = channels.get(body.getString("uuid"));
        if (task == null || task.channelType != type || !task.userId.equals(body.getString("userId"))) {
            PortalServer.reply(exchange, 1, "交易通道不存在", null);
            return null;
        }
        return task;
    }

    /** POST {userId, uuid, caUserId, sm2SignPubKey, sm2EncryptPubKey}: the keys must be the user's certificate's. */
    static synchronized void uploadCert(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        Task task = channel(exchange, body, SIGN);
        if (task == null) {
            return;
        }
        boolean same = task.caUserId.equals(body.getString("caUserId"))
                && publicKey(task.signCert).equals(body.getString("sm2SignPubKey"))
                && publicKey(task.encCert).equals(body.getString("sm2EncryptPubKey"));
        PortalServer.reply(exchange, same ? 0 : 1, same ? "成功" : "证书与用户不符", null);
    }

    /** POST {userId, uuid}: the next digest to sign (status 0), none yet (status 0, no data), all signed (1), closed (-1). */
    static synchronized void signInfo(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        Task task = channel(exchange, body, SIGN);
        if (task == null) {
            return;
        }
        JSONObject data = new JSONObject();
        Doc next = null;
        for (Doc doc : task.docs) {
            if (next == null && doc.signature == null) {
                next = doc;
            }
        }
        if (task.closed) {
            data.put("status", -1);
        } else if (next == null) {
            data.put("status", task.docs.isEmpty() ? 0 : 1);
        } else {
            data.put("status", 0);
            data.put("signType", task.signType);
            data.put("fileDigest", next.fileDigest);
            if (task.signType == 1) {
                JSONObject info = new JSONObject();
                info.put("caId", task.caId);
                info.put("caUserId", task.caUserId);
                info.put("pubKey", publicKey(task.signCert));
                info.put("algorithm", SM2_256);
                data.put("bsSignInfo", info);
            } else {
                JSONObject info = new JSONObject();
                info.put("sysCode", "TC");
                info.put("uniqueIdentifier", task.uuid + "-" + task.docs.indexOf(next));
                info.put("signInfo", task.projectName);
                data.put("puhuaInfo", info);
            }
        }
        PortalServer.reply(exchange, 0, "成功", data);
    }

    /**
     * POST {userId, uuid, signResult{fileDigest, encryptedFileDigest, errorMsg}}: a signature must verify with the
     * signing certificate (data.status 0: more to sign, 1: all signed); a failure without one is noted.
     */
    static synchronized void uploadSignResult(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        Task task = channel(exchange, body, SIGN);
        if (task == null) {
            return;
        }
        JSONObject result = body.getJSONObject("signResult");
        Doc doc = null;
        for (Doc d : task.docs) {
            if (result != null && d.fileDigest.equals(result.getString("fileDigest"))) {
                doc = d;
            }
        }
        String signature = result == null ? null : result.getString("encryptedFileDigest");
        if (task.closed) {
            PortalServer.reply(exchange, 1, "交易通道已关闭", null);
        } else if (doc == null) {
            PortalServer.reply(exchange, 1, "文件不存在", null);
        } else if (signature == null) {
            doc.errorMsg = result.getString("errorMsg");
            PortalServer.reply(exchange, 0, "成功", new JSONObject().fluentPut("status", 0));
        } else if (!verifies(task.signCert, Base64.getDecoder().decode(doc.fileDigest), signature)) {
            PortalServer.reply(exchange, 1, "签名验证失败", null);
        } else {
            doc.signature = signature;
            doc.errorMsg = null;
            putOnChain(task, doc);
            boolean all = true;
            for (Doc d : task.docs) {
                all &= d.signature != null;
            }
            PortalServer.reply(exchange, 0, "成功", new JSONObject().fluentPut("status", all ? 1 : 0));
        }
    }

    /** POST {uuid, userId}: the keys still to decrypt (status 1), none released yet (status 0), closed (-1). */
    static synchronized void encryptInfo(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        Task task = channel(exchange, body, DECRYPT);
        if (task == null) {
            return;
        }
        JSONArray infos = new JSONArray();
        for (Key key : task.keys) {
            if (key.uploaded == null) {
                JSONObject info = new JSONObject();
                info.put("caId", task.caId);
                info.put("caUserId", task.caUserId);
                info.put("algorithm", SM2_256);
                info.put("pubKey", publicKey(task.encCert));
                info.put("encryptedSecret", key.ciphertext);
                infos.add(info);
            }
        }
        JSONObject data = new JSONObject();
        data.put("status", task.closed ? -1 : task.keys.isEmpty() ? 0 : 1);
        data.put("decryptInfos", task.closed ? new JSONArray() : infos);
        PortalServer.reply(exchange, 0, "成功", data);
    }

    /** POST {uuid, decryptInfos[{ciphertext, clearText, errorMsg}], userId}: every clear text given must match its key. */
    static synchronized void uploadDecryptInfo(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        Task task = channel(exchange, body, DECRYPT);
        if (task == null) {
            return;
        }
        JSONArray infos = body.getJSONArray("decryptInfos");
        int wrong = 0;
        for (int i = 0; infos != null && i < infos.size(); i++) {
            JSONObject info = infos.getJSONObject(i);
            Key key = null;
            for (Key k : task.keys) {
                if (k.ciphertext.equals(info.getString("ciphertext"))) {
                    key = k;
                }
            }
            String clearText = info.getString("clearText");
            if (key == null) {
                wrong++;
            } else if (clearText == null || clearText.isEmpty()) {
                key.errorMsg = info.getString("errorMsg");
            } else if (clearText.equals(key.clearText)) {
                key.uploaded = clearText;
                key.errorMsg = null;
            } else {
                wrong++;
            }
        }
        if (task.closed) {
            PortalServer.reply(exchange, 1, "交易通道已关闭", null);
        } else {
            PortalServer.reply(exchange, wrong == 0 ? 0 : 1, wrong == 0 ? "成功" : "解密结果不正确", null);
        }
    }

    /** POST {uuid, userId}: the channel is closed; its QR code is spent. */
    static synchronized void closeChannel(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        Task task = channels.get(body.getString("uuid"));
        if (task == null || !task.userId.equals(body.getString("userId"))) {
            PortalServer.reply(exchange, 1, "交易通道不存在", null);
        } else {
            task.closed = true;
            PortalServer.reply(exchange, 0, "成功", null);
        }
    }

    /** POST {qrCode} of the signed-in user: the files of the task, with the signatures that verified. */
    static synchronized void signatureInfo(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String user = state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Task task = tasks.get(body.getString("qrCode"));
        if (task == null || !task.userId.equals(user)) {
            PortalServer.reply(exchange, 1, "二维码无效", null);
            return;
        }
        JSONArray files = new JSONArray();
        for (Doc doc : task.docs) {
            files.add(new JSONObject().fluentPut("fileDigest", doc.fileDigest).fluentPut("signature", doc.signature)
                    .fluentPut("errorMsg", doc.errorMsg));
        }
        PortalServer.reply(exchange, 0, "成功", files);
    }

    /** POST {filehashes[]}: per hash its chain entry {bidInfos[]}, as bidInfoEntrys beside the code. */
    static synchronized void bidInfoByHash(HttpExchange exchange, PortalState state) throws IOException {
        JSONArray hashes = PortalServer.json(exchange).getJSONArray("filehashes");
        JSONArray entries = new JSONArray();
        for (int i = 0; hashes != null && i < hashes.size(); i++) {
            List<JSONObject> bids = chain.get(hashes.getString(i));
            entries.add(new JSONObject().fluentPut("bidInfos", bids == null ? new JSONArray() : bids));
        }
        JSONObject answer = new JSONObject();
        answer.put("code", hashes == null ? 1 : 0);
        answer.put("message", hashes == null ? "参数不合法" : "成功");
        answer.put("bidInfoEntrys", entries);
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The signed file's record: what the user signed, the signature and certificate, sealed as a digital envelope. */
    private static void putOnChain(Task task, Doc doc) {
        long now = System.currentTimeMillis();
        JSONObject signed = new JSONObject();
        signed.put("hash", doc.fileDigest);
        signed.put("userName", task.userId);
        signed.put("userSignitureTimestamp", now);
        JSONObject record = new JSONObject();
        record.put("userSignatureString", Base64.getEncoder().encodeToString(signed.toJSONString().getBytes(StandardCharsets.UTF_8)));
        record.put("userSignatureValue", doc.signature);
        record.put("userSignatureCert", Base64.getEncoder().encodeToString(task.signCert));
        record.put("chainTimestamp", now);
        record.put("projectName", task.projectName);
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        JSONObject caInfo = new JSONObject();
        caInfo.put("caId", task.caId);
        caInfo.put("caUserId", task.caUserId);
        caInfo.put("algorithm", SM2_256);
        JSONObject publicInfo = new JSONObject();
        publicInfo.put("enctyptCAInfo", caInfo);
        publicInfo.put("encryptedScret", seal(task.encCert, key));
        publicInfo.put("encryptionType", "AES_ECB");
        publicInfo.put("platformName", "公共资源交易中心");
        JSONObject bid = new JSONObject();
        bid.put("publicInfo", publicInfo);
        bid.put("timestamp", now);
        bid.put("status", 0);
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            bid.put("encryptedInfo", Base64.getEncoder().encodeToString(
                    aes.doFinal(record.toJSONString().getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        chain.computeIfAbsent(doc.fileDigest, hash -> new ArrayList<>()).add(bid);
    }

    /** The certificate's public key, Base64 of 04 || x || y (as the app's Cert gives it). */
    private static String publicKey(byte[] certificate) {
        return Base64.getEncoder().encodeToString(
                Certificate.getInstance(certificate).getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    private static ECPoint point(byte[] certificate) {
        return SM2.getCurve().decodePoint(Base64.getDecoder().decode(publicKey(certificate)));
    }

    /** SM2 to the certificate's key: C1 (x || y, no 04) || C3 || C2, Base64, as the mobile shield takes it. */
    private static String seal(byte[] certificate, byte[] plain) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(point(certificate), DOMAIN), RANDOM));
            byte[] out = engine.processBlock(plain, 0, plain.length);
            return Base64.getEncoder().encodeToString(Arrays.copyOfRange(out, 1, out.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An SM2 signature (Base64 of r || s) by the certificate's key over the digest: of the digest as the signed
     * message (SM3 with the signer's Z first, the page's pretreatment), or of the digest as the hash itself.
     */
    static boolean verifies(byte[] certificate, byte[] digest, String signature) {
        byte[] rs = Base64.getDecoder().decode(signature);
        if (rs.length != 64) {
            return false;
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
        ECPoint q = point(certificate);
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(r));
            v.add(new ASN1Integer(s));
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ECPublicKeyParameters(q, DOMAIN));
            signer.update(digest, 0, digest.length);
            if (signer.verifySignature(new DERSequence(v).getEncoded())) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        BigInteger n = SM2.getN();
        BigInteger t = r.add(s).mod(n);
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return false;
        }
        ECPoint x = SM2.getG().multiply(s).add(q.multiply(t)).normalize();
        return new BigInteger(1, digest).add(x.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }
}
