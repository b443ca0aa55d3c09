/*
 * Tests CertRequestDispatcher, through its CommandListener interface, on the jobs that issue,
 * renew, rename, reissue and check certificates for the registered SM2 key. Each call takes a
 * channel config, a request and an Outcome; Outcome.await runs the main looper until onResult or
 * onRequest fires. The checks parse the returned certificates with BouncyCastle and compare
 * subject, key, validity and serial. Registration must come first, because each certificate is
 * issued for that key.
 */
package quatetix.saas.mobileshield.sdk.cert.request2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import quatetix.saas.mobileshield.sdk.business.ShieldTestSupport;
import quatetix.saas.mobileshield.sdk.callback.TaskCallback;
import quatetix.saas.mobileshield.sdk.cert.apply.CertCreateRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertImportRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertRenewRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertSubjectRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertTypeRequest;
import quatetix.saas.mobileshield.sdk.cert.data.CertDetailInfo;
import quatetix.saas.mobileshield.sdk.listener.CommandListener;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;

/** A certificate of the third-party CA (jobs 7, 8) as SanweiCertService2 asks CertRequestDispatcher for it. */
@RunWith(RobolectricTestRunner.class)
public class CertRequestDispatcherTest extends ShieldTestSupport {

    /**
     * onResult carries a certificate; onRequest carries the CommandMessage of a refusal.
     */
    static class Outcome implements TaskCallback {
        CertDetailInfo cert;
        CommandMessage failure;

        @Override
        public void onRequest(CommandMessage command) {
            failure = command;
        }

        @Override
        public void onResult(CertDetailInfo cert) {
            this.cert = cert;
        }

        /**
         * Same polling limit as the other helpers, about 15 s, failing if neither callback fires.
         */
        Outcome await() throws InterruptedException {
            for (int i = 0; i < 1500 && cert == null && failure == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            if (cert == null && failure == null) {
                fail("no answer");
            }
            return this;
        }
    }

    @Test
    public void certificateIsIssuedThenDelayed() throws Exception {
        byte[] joint = Base64.getDecoder().decode(registerSm2(sm2()));
        // Typed as CommandListener so the tests use only the interface methods.
        CommandListener dispatcher = new CertRequestDispatcher(context);
        CertCreateRequest create = new CertCreateRequest();
        create.token = "ca-token";
        create.dn = "CN=Bidder Ltd,O=Bidder Ltd,C=CN";
        // Requested validity of 30 days, checked against the certificate's notAfter.
        create.certValidityPeriod = 30;
        Outcome issued = new Outcome();
        dispatcher.createCert(channelConfig(USER, PIN), create, issued);
        CertDetailInfo cert = issued.await().cert;
        assertNotNull(cert);
        X509CertificateHolder sign = new X509CertificateHolder(Base64.getDecoder().decode(cert.getSignCert()));
        assertEquals(new X500Name(create.dn), sign.getSubject());
        assertEquals(sign.getSubject().toString(), cert.getSubject());
        assertArrayEquals(joint, Arrays.copyOfRange(sign.getSubjectPublicKeyInfo().getPublicKeyData().getBytes(), 1, 65));
        // Divides the remaining milliseconds by 86400000.0 and rounds, so for example 29.99 days
        // still counts as 30.
        assertEquals(30, Math.round((sign.getNotAfter().getTime() - System.currentTimeMillis()) / 86400000.0));

        // 400 days ahead, truncated to whole seconds with /1000*1000 because certificate times
        // hold no milliseconds; otherwise the Date comparison could not match.
        Date deadline = new Date((System.currentTimeMillis() + 400L * 86400000) / 1000 * 1000);
        CertRenewRequest renew = new CertRenewRequest();
        renew.token = "ca-token";
        // Delay type of the signing certificate; the renewed certificate must keep the same public
        // key info.
        renew.delayCertType = "SIGN_CERT";
        renew.deadline = String.valueOf(deadline.getTime());
        Outcome delayed = new Outcome();
        dispatcher.renewCert(channelConfig(USER, PIN), renew, delayed);
        X509CertificateHolder renewed = new X509CertificateHolder(Base64.getDecoder().decode(delayed.await().cert.getSignCert()));
        assertEquals(deadline, renewed.getNotAfter());
        assertEquals(sign.getSubjectPublicKeyInfo(), renewed.getSubjectPublicKeyInfo());

        Outcome again = new Outcome();
        dispatcher.createCert(channelConfig(USER, PIN), create, again);
        // A second create for the same user is refused with 0X00000057.
        assertEquals("0X00000057", again.await().failure.getResult());
        // Any delay type other than SIGN_CERT or ENC_CERT makes renewCert throw at once, so the
        // test catches the exception instead of awaiting a callback.
        renew.delayCertType = "SIGN";
        try {
            dispatcher.renewCert(channelConfig(USER, PIN), renew, new Outcome());
            fail("a delay type other than SIGN_CERT / ENC_CERT is sent");
        } catch (Exception e) {
            assertEquals("delay cert type error.", e.getMessage());
        }
    }

    @Test
    public void certificateIsReissuedForTheSameKeyAndCheckedAgainstTheCa() throws Exception {
        registerSm2(sm2());
        CommandListener dispatcher = new CertRequestDispatcher(context);
        CertCreateRequest create = new CertCreateRequest();
        // Only the DN is set; neither token nor validity is given.
        create.dn = DN;
        Outcome issued = new Outcome();
        dispatcher.createCert(channelConfig(USER, PIN), create, issued);
        CertDetailInfo first = issued.await().cert;

        CertSubjectRequest subject = new CertSubjectRequest();
        subject.dn = "CN=Bidder Ltd,O=Bidder Ltd,C=CN";
        Outcome changed = new Outcome();
        // A new subject for the same key: the renamed certificate must keep the first
        // certificate's public key info.
        dispatcher.changeCertSubject(channelConfig(USER, PIN), subject, changed);
        X509CertificateHolder renamed = new X509CertificateHolder(Base64.getDecoder().decode(changed.await().cert.getSignCert()));
        assertEquals(new X500Name(subject.dn), renamed.getSubject());
        assertEquals(new X509CertificateHolder(Base64.getDecoder().decode(first.getSignCert())).getSubjectPublicKeyInfo(),
                renamed.getSubjectPublicKeyInfo());
        Outcome updated = new Outcome();
        // An empty type request reissues with the renamed subject but a new serial, compared in
        // hex form.
        dispatcher.applyCertByType(channelConfig(USER, PIN), new CertTypeRequest(), updated);
        CertDetailInfo update = updated.await().cert;
        assertEquals(renamed.getSubject().toString(), update.getSubject());
        assertNotEquals(renamed.getSerialNumber().toString(16), update.getSerialNumber());

        // legal: signed by the CA for the user's key; not the encryption certificate (another key) nor a forged one
        CertImportRequest check = new CertImportRequest();
        // Importing the issued signing certificate returns the same serial number.
        check.cert = first.getSignCert();
        Outcome legal = new Outcome();
        dispatcher.importCert(channelConfig(USER, PIN), check, legal);
        assertEquals(first.getSerialNumber(), legal.await().cert.getSerialNumber());
        byte[] forged = Base64.getDecoder().decode(first.getSignCert());
        // A certificate's DER ends with its signature bit string, so flipping the last byte breaks
        // the CA signature and leaves the rest as is.
        forged[forged.length - 1] ^= 1;
        // Both the encryption certificate and the altered one are refused with 0x0A000004.
        for (String other : new String[]{first.getEncCert(), Base64.getEncoder().encodeToString(forged)}) {
            check.cert = other;
            Outcome refused = new Outcome();
            dispatcher.importCert(channelConfig(USER, PIN), check, refused);
            assertEquals("0x0A000004", refused.await().failure.getResult());
        }
    }
}
