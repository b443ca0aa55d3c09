/*
 * Exercises the SDK's certificate calls against the ca provided by ShieldTestSupport. They cover
 * revocation through CertRequestHandler, batch SM2 decryption through CryptoSegment.sendRequest2,
 * the issue, renew, update, reissue and fetch paths of RequestManager2, and CertServiceImpl
 * issuing from a CSR. Every asynchronous call goes through answer, which hands the call a one-slot
 * array and pumps the main looper until a listener fills it. handled and detail wrap answer for
 * their own listener types. Each test first registers an SM2 key share, because the calls need an
 * account on the ca.
 */
package quatetix.saas.mobileshield.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import quatetix.saas.mobileshield.sdk.business.ShieldTestSupport;
import quatetix.saas.mobileshield.sdk.business.callback.ListCallback;
import quatetix.saas.mobileshield.sdk.business.data.SessionInfo;
import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;
import quatetix.saas.mobileshield.sdk.callback.TaskCallback;
import quatetix.saas.mobileshield.sdk.callbacks.HandleListener;
import quatetix.saas.mobileshield.sdk.cert.apply.CertCreateRequest;
import quatetix.saas.mobileshield.sdk.cert.callback.CertCallback;
import quatetix.saas.mobileshield.sdk.cert.data.CertDetailInfo;
import quatetix.saas.mobileshield.sdk.cert.handler.CertRequestHandler;
import quatetix.saas.mobileshield.sdk.cert.query.CertQueryRequest;
import quatetix.saas.mobileshield.sdk.cert.request2.CertRequestDispatcher;
import quatetix.saas.mobileshield.sdk.cert.response.CertInfo;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.request.model.CertData;
import quatetix.saas.mobileshield.sdk.request.model.CertDownloadRequest;
import quatetix.saas.mobileshield.sdk.request.model.CertIssueRequest;
import quatetix.saas.mobileshield.sdk.request.model.CertRequest;
import quatetix.saas.mobileshield.sdk.request.model.CertRevokeRequest;
import quatetix.saas.mobileshield.sdk.request2.RequestManager2;
import quatetix.saas.mobileshield.sdk.response.model.CertDetail;
import quatetix.saas.mobileshield.sdk.service.cert.listener.ServiceListener;
import quatetix.saas.mobileshield.sdk.service.impl.CertServiceImpl;
import quatetix.saas.mobileshield.sdk.system.business.BusinessRequest;

/** The SDK's other CA calls: RevokeCertHg, batch decryption, RequestManager2 and CertServiceImpl. */
@RunWith(RobolectricTestRunner.class)
public class SdkCertCallsTest extends ShieldTestSupport {

    /**
     * Starts an asynchronous call, given the slot that its listener should fill.
     */
    interface Call {
        void run(Object[] answer) throws Exception;
    }

    /**
     * Starts a call with a listener built by handled or detail, so tests can pass lambdas or
     * method references such as manager::fetchCert.
     */
    interface With<L> {
        void run(L listener) throws Exception;
    }

    /** Runs the main looper until the call's listener has put its answer in answer[0]. */
    static Object answer(Call call) throws Exception {
        Object[] answer = new Object[1];
        call.run(answer);
        BooleanSupplier done = () -> answer[0] != null;
        // Up to 1500 rounds of idling plus a 10 ms sleep, about 15 s, before giving up.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A listener that never fires, or fires with null, fails here instead of returning null.
        assertTrue("no answer", done.getAsBoolean());
        return answer[0];
    }

    static X509CertificateHolder holder(String certificate) throws Exception {
        // Certificates travel as base64 DER and are decoded into a holder so their fields can be
        // checked.
        return new X509CertificateHolder(Base64.getDecoder().decode(certificate));
    }

    /**
     * Issues a certificate for DN through CertRequestDispatcher. If onRequest fires instead of
     * onResult, the cast to CertDetailInfo throws, so an error reply surfaces as a test error.
     */
    private CertDetailInfo issue() throws Exception {
        CertCreateRequest create = new CertCreateRequest();
        create.dn = DN;
        return (CertDetailInfo) answer(got -> new CertRequestDispatcher(context).createCert(channelConfig(USER, PIN), create, new TaskCallback() {
            public void onRequest(CommandMessage command) {
                got[0] = command;
            }

            public void onResult(CertDetailInfo cert) {
                got[0] = cert;
            }
        }));
    }

    /**
     * Batch decryption with key size 256; the answer is either the failure message as a String or
     * the list of opened items.
     */
    private static Object decrypt(CryptoSegment model, String pin, List<SessionInfo> items) throws Exception {
        return answer(got -> model.sendRequest2(256, USER, pin, items, new ListCallback() {
            public void onFailure(String msg) {
                got[0] = msg;
            }

            public void onSuccess(List<SessionInfo> result) {
                got[0] = result;
            }
        }));
    }

    @Test
    public void revokeCertHgRevokesTheKeyAndDescribesItsCertificate() throws Exception {
        CryptoSegment model = sm2();
        registerSm2(model);
        CertDetailInfo cert = issue();
        CertQueryRequest query = new CertQueryRequest();
        query.cardType = "1";
        query.idType = "SF";
        query.idNumber = "110101199001011234";
        // The handler's answer to this query describes the certificate issued above, so its serial
        // and subject must match.
        Object revoked = answer(got -> new CertRequestHandler(context).request(channelConfig(USER, PIN), query, new CertCallback() {
            public void onCertLoaded(CertInfo certFields) {
                got[0] = certFields;
            }

            public void onError(CommandMessage commandMessage) {
                got[0] = commandMessage;
            }
        }));
        assertEquals(cert.getSerialNumber(), ((CertInfo) revoked).getSerialNumber());
        assertEquals(cert.getSubject(), ((CertInfo) revoked).getSubject());
        // After revocation, a signing call on a 32-byte digest with the same key share is expected
        // to fail.
        Answer signed = new Answer();
        model.sendRequest(256, USER, PIN, new byte[32], signed);
        signed.failed();
    }

    @Test
    public void batchDecryptionOpensEachItemWithTheCaKeptKeyAfterThePinCheck() throws Exception {
        CryptoSegment model = sm2();
        registerSm2(model);
        // C1C3C2 orders the ciphertext as curve point, then hash, then encrypted data.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Encrypts with the public key taken from the encryption certificate of a freshly issued
        // cert.
        engine.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(holder(issue().getEncCert()).getSubjectPublicKeyInfo()),
                new SecureRandom()));
        List<SessionInfo> items = new ArrayList<>();
        for (String key : new String[]{"bid key 1", "bid key 2"}) {
            // The texts are ASCII, so key.length() equals their byte length.
            byte[] sealed = engine.processBlock(key.getBytes(StandardCharsets.UTF_8), 0, key.length());
            SessionInfo item = new SessionInfo();
            // The plain text is also kept as the request id, so each opened item can be checked
            // against its own id.
            item.setRequestId(key);
            // Drops the first byte of the ciphertext, the point-format marker of C1, before
            // base64; the token then holds the point coordinates, the hash and the encrypted data.
            item.setToken(Base64.getEncoder().encodeToString(Arrays.copyOfRange(sealed, 1, sealed.length)));
            items.add(item);
        }
        // A wrong PIN fails with a message containing 0x0A000003, and no item is opened.
        assertTrue(((String) decrypt(model, "000000", items)).contains("0x0A000003"));
        List<?> opened = (List<?>) decrypt(model, PIN, items);
        assertEquals(2, opened.size());
        for (Object item : opened) {
            SessionInfo clear = (SessionInfo) item;
            // Each opened token decodes back to the text that was sealed, which is its request id.
            assertEquals(clear.getRequestId(), new String(Base64.getDecoder().decode(clear.getToken()), StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs a call whose HandleListener answers with either CertData or, on error, a
     * CommandMessage; the latter fails the cast.
     */
    private static CertData handled(With<HandleListener> call) throws Exception {
        return (CertData) answer(got -> call.run(new HandleListener() {
            public void onHandleResult(CertData certData) {
                got[0] = certData;
            }

            public void onFrameResult(CommandMessage resultMessage) {
                got[0] = resultMessage;
            }
        }));
    }

    @Test
    public void requestManagerIssuesRenewsUpdatesAndReissues() throws Exception {
        registerSm2(sm2());
        RequestManager2 manager = new RequestManager2(context, new HashMap<>());
        CertRequest request = new CertRequest();
        request.dn = DN;
        X509CertificateHolder issued = holder(handled(l -> manager.applyCert(channelConfig(USER, PIN), request, l)).signCert);
        assertEquals(new X500Name(DN), issued.getSubject());
        // 400 days ahead, cut to whole seconds: dividing by 1000 and multiplying back drops the
        // milliseconds, e.g. 1712345678901 becomes 1712345678000, because a certificate's notAfter
        // holds seconds only.
        Date deadline = new Date((System.currentTimeMillis() + 400L * 86400000) / 1000 * 1000);
        // The deadline is passed as epoch milliseconds in a string.
        request.deadline = String.valueOf(deadline.getTime());
        assertEquals(deadline, holder(handled(l -> manager.renewCert(channelConfig(USER, PIN), request, l)).signCert).getNotAfter());
        CertData updated = handled(l -> manager.updateCert(channelConfig(USER, PIN), request, l));
        // Updating keeps the public key of the first issue.
        assertEquals(issued.getSubjectPublicKeyInfo(), holder(updated.signCert).getSubjectPublicKeyInfo());
        // A new DN for the reissue, which the new certificate must carry as its subject.
        request.dn = "CN=Bidder Ltd,O=Bidder Ltd,C=CN";
        CertData reissued = handled(l -> manager.reissueCert(channelConfig(USER, PIN), request, l));
        assertEquals(new X500Name(request.dn), holder(reissued.signCert).getSubject());

        // fetchCert answers with a 16-byte random in base64, and a second call gives a different
        // value.
        String random = handled(manager::fetchCert).randomB;
        assertEquals(16, Base64.getDecoder().decode(random).length);
        assertNotEquals(random, handled(manager::fetchCert).randomB);
        // Even an empty BusinessRequest is expected to report success.
        assertTrue(handled(l -> manager.requestCert(new BusinessRequest(), l)).success);
    }

    private static Object detail(With<ServiceListener> call) throws Exception {
        return answer(got -> call.run(new ServiceListener() {
            public void onCertDetail(CertDetail detail) {
                got[0] = detail;
            }

            public void onResult(CommandMessage message) {
                got[0] = message;
            }
        }));
    }

    @Test
    public void certServiceIssuesFromTheUsersCsrThenUpdatesAndRevokes() throws Exception {
        CryptoSegment model = sm2();
        registerSm2(model);
        Answer csr = new Answer();
        // Has the device key share build a PKCS#10 request for DN with SM3 as the digest; ok()
        // returns it in base64.
        model.sendRequest(256, USER, PIN, DN, "SM3", csr);
        CertIssueRequest issue = new CertIssueRequest();
        issue.csr = csr.ok();
        CertServiceImpl service = new CertServiceImpl(context);
        CertDetail issued = (CertDetail) detail(l -> service.generateCert(channelConfig(USER, PIN), issue, l));
        assertEquals(new X500Name(DN), holder(issued.getSignCert()).getSubject());
        // The issued certificate carries the CSR's public key, byte for byte.
        assertArrayEquals(new PKCS10CertificationRequest(Base64.getDecoder().decode(issue.csr)).getSubjectPublicKeyInfo().getEncoded(),
                holder(issued.getSignCert()).getSubjectPublicKeyInfo().getEncoded());

        CertDetail updated = (CertDetail) detail(l -> service.updateCert(channelConfig(USER, PIN), new CertDownloadRequest(), l));
        // Updating gives a certificate with a new serial.
        assertNotEquals(issued.getSerialNumber(), updated.getSerialNumber());
        CertDetail revoked = (CertDetail) detail(l -> service.revokeCert(channelConfig(USER, PIN), new CertRevokeRequest(), l));
        // Revoking describes the current certificate, which is the updated one.
        assertEquals(updated.getSerialNumber(), revoked.getSerialNumber());
        // Issuing again after revocation is refused: onResult fires with code 0x0A000002.
        CommandMessage refused = (CommandMessage) detail(l -> service.generateCert(channelConfig(USER, PIN), issue, l));
        assertEquals("0x0A000002", refused.getResult());
    }
}
