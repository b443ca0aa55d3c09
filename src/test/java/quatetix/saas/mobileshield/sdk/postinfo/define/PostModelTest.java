/*
 * Drives PostModelimpl, built on the Robolectric context with two fixed strings, through the
 * account, certificate, signature-record, escrow and key-deletion calls, then through the password
 * and secret-key calls. Each test checks either the value each call hands back or the error
 * message it gives. Every call answers asynchronously through a Reply, which stores either a value
 * or a message, and await keeps idling the main looper until one of them is set. The first test
 * also has a CryptoSegment issue a certificate and make one signature, so the model's later reads
 * have a certificate and a signature record to return.
 */
package quatetix.saas.mobileshield.sdk.postinfo.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import quatetix.saas.mobileshield.sdk.business.ShieldTestSupport;
import quatetix.saas.mobileshield.sdk.business.data.CertInfo;
import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;
import quatetix.saas.mobileshield.sdk.postinfo.listener.AppInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.CertListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.DoneListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.KeyInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.SignListListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.WarningListener;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.SignListResponse;

/** The post-info jobs (20-24) through PostModel as SanWeiSecurity creates it, against the post-info stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostModelTest extends ShieldTestSupport {

    /** One answer of any post-info listener. */
    static class Reply implements DoneListener, CertListener, AppInfoListener, WarningListener, SignListListener, KeyInfoListener {
        /**
         * Set by whichever success callback fires; onDone stores the string "done" so that a
         * listener without a payload still leaves a non-null value for await to see.
         */
        Object value;
        /**
         * Holds the message from onMessage; await counts either field being non-null as the answer
         * having arrived.
         */
        String error;

        @Override
        public void onMessage(String message) {
            error = message;
        }

        @Override
        public void onDone() {
            value = "done";
        }

        @Override
        public void onCertInfo(CertResponse certResponse) {
            value = certResponse;
        }

        @Override
        public void onAppInfo(CertInfoResponse appInfo) {
            value = appInfo;
        }

        @Override
        public void onWarning(String warning) {
            value = warning;
        }

        @Override
        public void onSignList(SignListResponse signListResponse) {
            value = signListResponse;
        }

        @Override
        public void onKeyInfo(KeyInfoResponse keyInfoResponse) {
            value = keyInfoResponse;
        }

        /**
         * Runs at most 1500 rounds of 10 ms, about 15 seconds, idling the main looper each round
         * so callbacks posted to it get to run; the test fails if neither field is set by then.
         */
        Reply await() throws InterruptedException {
            for (int i = 0; i < 1500 && value == null && error == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            if (value == null && error == null) {
                fail("no answer");
            }
            return this;
        }

        <T> T ok() throws InterruptedException {
            // The cast is unchecked: the caller's type argument (CertResponse for getCert, for
            // example) must match what the listener stored, or a ClassCastException comes at the
            // caller's assignment.
            await();
            assertNotNull("failed: " + error, value);
            return (T) value;
        }

        String failed() throws InterruptedException {
            // Passes whenever a message arrived; a value alone fails the assertion, with that
            // value in the failure text.
            await();
            assertNotNull("unexpected answer: " + value, error);
            return error;
        }
    }

    private PostModel postModel() {
        // Each test calls this once, so each test works on its own instance.
        return new PostModelimpl(context, "company-1", "secret-1");
    }

    @Test
    public void registeredUsersEscrowedCertificateIsReadBack() throws Exception {
        PostModel model = postModel();
        Reply registered = new Reply();
        // Registering the same user again with the same details succeeds, but the same user with a
        // different second argument is refused with 0X00510004.
        model.register(USER, "123456", "Bidder Ltd", "phone", "email", registered);
        registered.ok();
        Reply again = new Reply();
        model.register(USER, "123456", "Bidder Ltd", "phone", "email", again);
        again.ok();
        Reply taken = new Reply();
        model.register(USER, "654321", "Bidder Ltd", "phone", "email", taken);
        assertEquals("0X00510004", taken.failed());
        Reply none = new Reply();
        // Before any certificate has been issued for the user, getCert answers 0X00510007.
        model.getCert(USER, 256, "SM2", none);
        assertEquals("0X00510007", none.failed());

        // the CA issues the certificate of the user's key, and signs once with it
        CryptoSegment shield = sm2();
        String publicKey = registerSm2(shield);
        CertInfo info = new CertInfo();
        info.setSubject(DN);
        Answer issued = new Answer();
        shield.sendRequest(256, USER, PIN, info, issued);
        String certificate = issued.ok();
        Answer signed = new Answer();
        shield.sendRequest(256, USER, PIN, new byte[32], signed);
        signed.ok();

        Reply escrowed = new Reply();
        model.getCert(USER, 256, "SM2", escrowed);
        // The certificate getCert reports as signCert must be exactly the one just issued.
        assertEquals(certificate, escrowed.<CertResponse>ok().info.signCert);
        Reply fields = new Reply();
        model.getCertInfo(USER, 256, "SM2", fields);
        CertInfoResponse.CertInfo cert = fields.<CertInfoResponse>ok().cert;
        assertEquals("Zhang San", cert.user);
        assertEquals("CN", cert.country);
        // The certificate's pubKey must decode to at least 65 bytes; dropping the first byte and
        // keeping the next 64 must give back the key that registerSm2 returned.
        assertEquals(publicKey, Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(Base64.getDecoder().decode(cert.pubKey), 1, 65)));
        Reply signs = new Reply();
        model.getSignInfo(USER, signs);
        SignListResponse list = signs.ok();
        // The single signature made above yields exactly one record, for this user, with result
        // 0x00000000.
        assertEquals(1, list.signs.size());
        assertEquals(USER, list.signs.get(0).username);
        assertEquals("0x00000000", list.signs.get(0).result);

        Reply stored = new Reply();
        // After this call, getCert must return the "enc-private" value passed here as encPrivate.
        model.updateCert(USER, 256, "SM2", 1, "enc-cert", certificate, "enc-private", stored);
        stored.ok();
        Reply readBack = new Reply();
        model.getCert(USER, 256, "SM2", readBack);
        assertEquals("enc-private", readBack.<CertResponse>ok().info.encPrivate);

        Reply deleted = new Reply();
        model.deleteKey(USER, 256, "SM2", deleted);
        deleted.ok();
        Reply keyInfo = new Reply();
        ((PostModelimpl) model).getInfo(USER, 256, "SM2", keyInfo);
        assertEquals("0X00510002", keyInfo.failed());
        Reply gone = new Reply();
        model.getCert(USER, 256, "SM2", gone);
        assertEquals("0X00510007", gone.failed());
    }

    @Test
    public void passwordGuardsTheAccountAndItsSecretKey() throws Exception {
        PostModel model = postModel();
        Reply registered = new Reply();
        // The answer is the account's secret key as a String; only its length, more than 8, is
        // checked.
        model.registerSecretKey(USER, "pw-1", "Bidder Ltd", "phone", "email", registered);
        String secretKey = registered.ok();
        assertTrue(secretKey.length() > 8);

        Reply wrong = new Reply();
        // A wrong password gives 0X00510006, and verifyUser on an id that was never registered
        // gives 0X00510005.
        model.login(USER, "pw-2", wrong);
        assertEquals("0X00510006", wrong.failed());
        Reply unknown = new Reply();
        model.verifyUser("10009_0000", unknown);
        assertEquals("0X00510005", unknown.failed());

        Reply changed = new Reply();
        model.changePassword(USER, "pw-1", "pw-2", changed);
        // The password change answers with the same secret key, so the key survives the change;
        // afterwards the new password logs in and the old one is refused by getSecretKey with
        // 0X00510006.
        assertEquals(secretKey, changed.ok());
        Reply loggedIn = new Reply();
        model.login(USER, "pw-2", loggedIn);
        loggedIn.ok();
        Reply key = new Reply();
        model.getSecretKey(USER, "pw-2", key);
        assertEquals(secretKey, key.ok());
        Reply oldPassword = new Reply();
        model.getSecretKey(USER, "pw-1", oldPassword);
        assertEquals("0X00510006", oldPassword.failed());
    }
}
