/*
 * Tests CertOperator's certificate orders against the CA server, with the user's SM2 key
 * registered first. Each operation is passed as a method reference to call, which runs it and runs
 * the main looper until the listener answers. The CA answers in two ways: as CertData, which may
 * still carry isSuccess false and an EC code, or through onSuccess with a CommandMessage, which
 * the tests record as a refusal and read through refusal. The main path is order, then pay, then
 * refresh the pay status, then upload the key, then obtain the certificates, then the follow-up
 * orders.
 */
package quatetix.saas.mobileshield.sdk.cert.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import quatetix.saas.mobileshield.sdk.business.ShieldTestSupport;
import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;
import quatetix.saas.mobileshield.sdk.cert.listener.CertResultListener;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.ExceptionHandlingRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.ObtainCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.RecoverKeyRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.RevokeCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.SearchInfoRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.StopBusRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.StoreBaseInfoRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UnlockCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UpdateBusStatusRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UploadAttachmentRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UploadKeyRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.DamageReplaceRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.InfoChangeRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.LostReplaceRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.NewCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.UpdateCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.response.CertData;

/** The CA certificate orders (jobs 1-5) as SanweiCertService sends them through CertOperator. */
@RunWith(RobolectricTestRunner.class)
public class CertOperatorTest extends ShieldTestSupport {

    /**
     * Matches the signature of CertOperator's order methods, so each method reference can be run
     * by one helper.
     */
    interface Operation {
        void run(ChannelConfig config, BaseRequest request, CertResultListener listener) throws Exception;
    }

    /**
     * Records whichever listener method fires; call waits until one of the two fields is set.
     */
    static class Outcome implements CertResultListener {
        CertData data;
        CommandMessage failure;

        @Override
        public void onCertLoaded(CertData certFields) {
            data = certFields;
        }

        /**
         * The CommandMessage from onSuccess is stored as failure, and refusal reads its result
         * code from there.
         */
        @Override
        public void onSuccess(CommandMessage commandMessage) {
            failure = commandMessage;
        }
    }

    /**
     * Same polling as Answer.await: up to 1500 rounds of idling the main looper and sleeping 10
     * ms, failing if neither callback arrived.
     */
    static Outcome call(Operation operation, ChannelConfig config, BaseRequest request) throws Exception {
        Outcome outcome = new Outcome();
        operation.run(config, request, outcome);
        for (int i = 0; i < 1500 && outcome.data == null && outcome.failure == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (outcome.data == null && outcome.failure == null) {
            fail("no answer");
        }
        return outcome;
    }

    /**
     * Requires CertData; on failure the assertion message shows the CommandMessage result.
     */
    static CertData answer(Operation operation, ChannelConfig config, BaseRequest request) throws Exception {
        Outcome outcome = call(operation, config, request);
        assertNotNull("failed: " + (outcome.failure != null ? outcome.failure.getResult() : ""), outcome.data);
        return outcome.data;
    }

    /**
     * Requires a CommandMessage with a non-null message and returns its result code for
     * comparison.
     */
    static String refusal(Operation operation, ChannelConfig config, BaseRequest request) throws Exception {
        Outcome outcome = call(operation, config, request);
        assertNotNull("unexpected answer", outcome.failure);
        assertNotNull(outcome.failure.getMsg());
        return outcome.failure.getResult();
    }

    static NewCertRequest newCert(String commonName, String certType) {
        return order(new NewCertRequest(), commonName, certType);
    }

    /**
     * Generic so the update and replacement order types, as NewCertRequest subclasses, get the
     * same filled fields.
     */
    static <T extends NewCertRequest> T order(T order, String commonName, String certType) {
        order.setUserId("u-1");
        // Same trade id that pay() sends to the portal in the first test.
        order.setTradeid("bid-2024-001");
        order.setPaperType("SF");
        order.setPaperId("110101199001011234");
        order.setUnitName("Zhang San");
        order.setCommonName(commonName);
        order.setCompany("Zhang San");
        order.setTaxserialno("110101199001011234");
        order.setEmail("zs@mail.example");
        order.setCertType(certType);
        return order;
    }

    static UploadKeyRequest upload(String envSn) {
        UploadKeyRequest request = new UploadKeyRequest();
        request.setEnvSn(envSn);
        request.setEnvSnCode("8888");
        return request;
    }

    static ObtainCertRequest obtain(String envSn) {
        ObtainCertRequest request = new ObtainCertRequest();
        request.setEnvSn(envSn);
        return request;
    }

    /**
     * Ext1 "Y", Ext2 "3" and, in Ext3, the trade number given by the caller.
     */
    static UpdateBusStatusRequest paid(String envSn, String tradeNo) {
        UpdateBusStatusRequest request = new UpdateBusStatusRequest();
        request.setEnvSn(envSn);
        request.setExt1("Y");
        request.setExt2("3");
        request.setExt3(tradeNo);
        return request;
    }

    @Test
    public void orderIsPaidAndItsCertificateObtained() throws Exception {
        CryptoSegment model = sm2();
        byte[] joint = Base64.getDecoder().decode(registerSm2(model));
        CertOperator operator = new CertOperator(context);
        ChannelConfig config = channelConfig(USER, PIN);

        // An empty cert type here; the other tests use "mf".
        CertData order = answer(operator::newCert, config, newCert("Zhang San", ""));
        assertTrue(order.isSuccess());
        assertNotNull(order.getCaOrderId());
        assertNotNull(order.getOrderNo());

        // unpaid: the upload is refused; paid at the portal, the pay status is refreshed (Ext3 = trade no) and the upload retried
        CertData unpaid = answer(operator::uploadKey, config, upload("ENV-1"));
        // Before payment the upload comes back as CertData with isSuccess false and code EC327,
        // not as a refusal.
        assertFalse(unpaid.isSuccess());
        assertEquals("EC327", unpaid.getCode());
        pay("bid-2024-001");
        // The pay status refresh uses the trade number from the order answer.
        assertTrue(answer(operator::updateBusStatus, config, paid("ENV-1", order.getTradeNo())).isSuccess());
        assertTrue(answer(operator::uploadKey, config, upload("ENV-1")).isSuccess());
        // A second upload of the same envelope answers with code EC328.
        assertEquals("EC328", answer(operator::uploadKey, config, upload("ENV-1")).getCode());

        CertData cert = answer(operator::obtainCert, config, obtain("ENV-1"));
        assertTrue(cert.isSuccess());
        X509CertificateHolder sign = new X509CertificateHolder(Base64.getDecoder().decode(cert.getSignCert()));
        // The CA builds the subject from the order's fields, not from the registered DN.
        assertEquals(new X500Name("C=CN,O=Zhang San,CN=Zhang San"), sign.getSubject());
        byte[] signKey = sign.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // The signing certificate's key bytes 1 to 64 equal the registered SM2 key.
        assertArrayEquals(joint, Arrays.copyOfRange(signKey, 1, 65));

        // the encryption key comes enveloped (SM4 key to the signing key): the user's co-decryption opens it
        Answer opened = new Answer();
        // The enveloped private key is opened by co-decryption with TYPE_CERT_CHAIN and
        // MODE_NO_IV; the notice is the private scalar as Base64.
        model.sendRequest2(USER, PIN, Base64.getDecoder().decode(cert.getEncPrivate()),
                CryptoSegment.TYPE_CERT_CHAIN, CryptoSegment.MODE_NO_IV, null, opened);
        BigInteger encKey = new BigInteger(1, Base64.getDecoder().decode(opened.ok()));
        X509CertificateHolder enc = new X509CertificateHolder(Base64.getDecoder().decode(cert.getEncCert()));
        // G multiplied by that scalar, encoded uncompressed, must equal the encryption
        // certificate's public key, which proves the opened key belongs to it.
        assertArrayEquals(GMNamedCurves.getByName("sm2p256v1").getG().multiply(encKey).normalize().getEncoded(false),
                enc.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());

        // Obtaining the same envelope again is refused with 0X00000057.
        assertEquals("0X00000057", refusal(operator::obtainCert, config, obtain("ENV-1")));
        InfoChangeRequest change = new InfoChangeRequest();
        change.userId = "u-1";
        change.tradeid = "bid-2024-002";
        change.oldenvsn = "ENV-1";
        change.paperId = "110101199001011234";
        change.commonName = "Zhang San";
        change.unitName = "Bidder Ltd";
        change.certType = "mf";
        assertTrue(answer(operator::infoChange, config, change).isSuccess());
        // An info change naming an unknown old envelope is refused with 0x0A000006.
        change.oldenvsn = "ENV-9";
        assertEquals("0x0A000006", refusal(operator::infoChange, config, change));
    }

    @Test
    public void uploadsAreRefusedForAWrongPinAnotherKeyOrABadOrder() throws Exception {
        registerSm2(sm2());
        CertOperator operator = new CertOperator(context);
        ChannelConfig config = channelConfig(USER, PIN);
        // An order with an empty common name is refused with 0x0A000004.
        assertEquals("0x0A000004", refusal(operator::newCert, config, newCert("", "")));

        CertData order = answer(operator::newCert, config, newCert("Zhang San", "mf"));
        // Here Ext3 carries the CA order id, and the answer is only awaited, not checked.
        answer(operator::updateBusStatus, config, paid("ENV-2", order.getCaOrderId()));
        // A config with another PIN is refused with 0x0A000003, and one with another user id with
        // 0x0A000002.
        assertEquals("0x0A000003", refusal(operator::uploadKey, channelConfig(USER, "654321"), upload("ENV-2")));
        assertEquals("0x0A000002", refusal(operator::uploadKey, channelConfig("10001_0000", PIN), upload("ENV-2")));
        assertTrue(answer(operator::uploadKey, config, upload("ENV-2")).isSuccess());

        // A second user registers its own SM2 key with the same PIN and DN.
        Answer other = new Answer();
        sm2().sendRequest(256, "10002_4712", PIN, DN, other);
        other.ok();
        // That user's upload on ENV-2 comes back as data with code EC364, and their obtain is
        // refused with 0x0A000003.
        assertEquals("EC364", answer(operator::uploadKey, channelConfig("10002_4712", PIN), upload("ENV-2")).getCode());
        assertEquals("0x0A000003", refusal(operator::obtainCert, channelConfig("10002_4712", PIN), obtain("ENV-2")));
        // Refreshing the pay status of an unknown envelope is refused with 0x0A000006.
        assertEquals("0x0A000006", refusal(operator::updateBusStatus, config, paid("ENV-3", "T999")));
    }

    @Test
    public void theOtherOperationsReachTheOrdersTheKeyAndItsCertificates() throws Exception {
        CryptoSegment model = sm2();
        registerSm2(model);
        CertOperator operator = new CertOperator(context);
        ChannelConfig config = channelConfig(USER, PIN);
        // Full path to an issued certificate on ENV-4 before the other operations run.
        CertData order = answer(operator::newCert, config, newCert("Zhang San", "mf"));
        answer(operator::updateBusStatus, config, paid("ENV-4", order.getTradeNo()));
        answer(operator::uploadKey, config, upload("ENV-4"));
        CertData cert = answer(operator::obtainCert, config, obtain("ENV-4"));

        // an update or a replacement opens an order of its own, as a new certificate does
        Set<String> orders = new HashSet<>(Arrays.asList(order.getOrderNo(),
                answer(operator::updateCert, config, order(new UpdateCertRequest(), "Zhang San", "mf")).getOrderNo(),
                answer(operator::lostReplace, config, order(new LostReplaceRequest(), "Zhang San", "mf")).getOrderNo(),
                answer(operator::damageReplace, config, order(new DamageReplaceRequest(), "Zhang San", "mf")).getOrderNo()));
        // The order numbers of the new, update, lost and damage orders are all different.
        assertEquals(4, orders.size());

        // The search returns the issued certificates and the original CA order id.
        CertData found = answer(operator::searchInfo, config, new SearchInfoRequest());
        assertEquals(cert.getSignCert(), found.getSignCert());
        assertEquals(cert.getEncCert(), found.getEncCert());
        assertEquals(order.getCaOrderId(), found.getCaOrderId());
        // Key recovery returns the same enveloped encryption key and trade number.
        CertData recovered = answer(operator::recoverKey, config, new RecoverKeyRequest());
        assertEquals(cert.getEncPrivate(), recovered.getEncPrivate());
        assertEquals(order.getTradeNo(), recovered.getTradeNo());

        // These operations are only checked for isSuccess.
        assertTrue(answer(operator::unlockCert, config, new UnlockCertRequest()).isSuccess());
        assertTrue(answer(operator::storeBaseInfo, config, new StoreBaseInfoRequest()).isSuccess());
        assertTrue(answer(operator::stopBus, config, new StopBusRequest()).isSuccess());
        assertTrue(answer(operator::uploadAttachment, config, new UploadAttachmentRequest()).isSuccess());
        assertTrue(answer(operator::exceptionHandling, config, new ExceptionHandlingRequest()).isSuccess());

        // a revoked key signs no more
        assertEquals(cert.getSignCert(), answer(operator::revokeCert, config, new RevokeCertRequest()).getSignCert());
        // After revocation, which answers with the signing certificate, co-signing fails with an
        // error containing 0x0A000005.
        Answer signed = new Answer();
        model.sendRequest(256, USER, PIN, new byte[32], signed);
        assertTrue(signed.failed().contains("0x0A000005"));
    }

    /**
     * Both orders are sent before either answers, so each listener must get the answer to its own
     * order.
     */
    @Test
    public void twoOrdersInFlightOnOneOperatorEachAnswerTheirOwnListener() throws Exception {
        registerSm2(sm2());
        CertOperator operator = new CertOperator(context);
        ChannelConfig config = channelConfig(USER, PIN);
        Outcome refused = new Outcome();
        Outcome opened = new Outcome();
        operator.newCert(config, newCert("", ""), refused);
        operator.newCert(config, newCert("Zhang San", "mf"), opened);
        // Waits until the refused listener has its failure and the opened listener has its data,
        // up to about 15 s.
        for (int i = 0; i < 1500 && (refused.failure == null || opened.data == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no answer", refused.failure);
        assertEquals("0x0A000004", refused.failure.getResult());
        assertTrue(opened.data.isSuccess());
    }
}
