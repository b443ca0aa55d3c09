/*
 * Base class for the Robolectric SDK tests. Before each test it starts a CA server and a post-info
 * server on loopback and points the static SdkConfig fields at them; after each test it closes
 * both and clears those fields. It also builds the SM2 and RSA models and the channel settings,
 * and has a helper that pays a portal order. Answer turns the SDK's asynchronous MessageCallback
 * into a blocking result by running the main looper until a notice or an error arrives. Subclasses
 * call registerSm2 first, because the later SM2 jobs work on that user's key share.
 */
package quatetix.saas.mobileshield.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import portal.PortalServer;
import quatetix.saas.mobileshield.sdk.SdkConfig;
import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import shield.server.CaServer;
import shield.server.PostInfoServer;

/** The CA and post-info stand-ins on loopback, and the SDK's models as BusinessModelFactory builds them. */
public abstract class ShieldTestSupport {
    /**
     * CA user id shared by every test; the CA server keys its accounts by this id and a key type.
     */
    protected static final String USER = "10001_4711";
    /**
     * PIN passed to the SDK on registration and later jobs; the tests check that other PINs are
     * refused.
     */
    protected static final String PIN = "123456";
    /**
     * Subject DN; the tests compare it with certificate and CSR subjects through X500Name, so
     * attribute order matters.
     */
    protected static final String DN = "CN=Zhang San,O=Bidder,C=CN";

    /**
     * Fresh per test, so no account or order carries over from one test to the next.
     */
    protected CaServer ca;
    protected PostInfoServer post;
    /**
     * Robolectric application context, handed to the models and operators.
     */
    protected Context context;

    /**
     * Runs before each test and rebuilds all shared state, including the static SdkConfig fields.
     */
    @Before
    public void startServers() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted for SDK code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Fixed ANDROID_ID, so every run sees the same device identity.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        ca = new CaServer(0);
        // Built after the CA server because it takes it as an argument.
        post = new PostInfoServer(ca);
        // The port is read back from the server after construction, not chosen here.
        SdkConfig.port = ca.getPort();
        SdkConfig.postUrl = post.getUrl();
    }

    /**
     * Clears the static SdkConfig fields, so a later test without setup cannot reach a closed
     * server.
     */
    @After
    public void stopServers() throws Exception {
        ca.close();
        post.close();
        SdkConfig.port = 0;
        SdkConfig.postUrl = null;
    }

    /** The channel settings as SanweiCertService.buildSdkParam fills them: CA user, PIN, key length and type, app. */
    protected static ChannelConfig channelConfig(String user, String pin) {
        // The user goes into host and the PIN into deviceId; CertOperatorTest builds configs with
        // a wrong PIN or another user the same way.
        ChannelConfig config = new ChannelConfig();
        config.host = user;
        config.deviceId = pin;
        config.keySize = 256;
        // Key type "SM2", matching the account type registered by registerSm2.
        config.userId = "SM2";
        // Same app key and secret as the models from sm2() and rsa().
        config.appId = "app-key";
        config.secret = "app-secret";
        return config;
    }

    /**
     * A new model on each call, so any state the model keeps is not shared between the calls.
     */
    protected CryptoSegment sm2() {
        return new BusinessModelSM2impl(context, "app-key", "app-secret");
    }

    protected CryptoSegment rsa() {
        return new BusinessModelRSAimpl(context, "app-key", "app-secret");
    }

    /** Collects one MessageCallback answer, running the main looper the SDK's handlers post to. */
    public static class Answer implements MessageCallback {
        /**
         * Set by onNotice; each Answer is meant for one answer, because fields are never reset and
         * a second await returns at once.
         */
        public String notice;
        public String error;

        @Override
        public void onNotice(String msg) {
            notice = msg;
        }

        @Override
        public void onError(String msg) {
            error = msg;
        }

        /**
         * Polls up to 1500 times, running queued main-looper tasks and sleeping 10 ms each time,
         * so it waits about 15 s at most. It stops as soon as either field is set and fails the
         * test if neither is.
         */
        public Answer await() throws InterruptedException {
            for (int i = 0; i < 1500 && notice == null && error == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            if (notice == null && error == null) {
                fail("no answer");
            }
            return this;
        }

        /**
         * Requires a notice; on failure the assertion message carries the error text.
         */
        public String ok() throws InterruptedException {
            await();
            assertNotNull("failed: " + error, notice);
            return notice;
        }

        /**
         * Requires an error; on failure the assertion message carries the unexpected notice.
         */
        public String failed() throws InterruptedException {
            await();
            assertNotNull("unexpected success: " + notice, error);
            return error;
        }
    }

    /**
     * The user pays the portal's CA order (test code only: Alipay's PayTask.paid): the portal's cashier
     * order, then Alipay's notice to the portal. Only then does the CA count the order paid.
     */
    public static void pay(String orderId) throws Exception {
        // Starts the portal whose API prefix and the app.host system property make up the payOrder
        // URL.
        PortalServer.start();
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + System.getProperty("app.host")
                + PortalServer.API + "/caorder/payOrder").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            // Posts the order id as a one-field JSON body.
            out.write(("{\"orderId\":\"" + orderId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        JSONObject cashier;
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole response as one token; the cashier order is the
            // response's data object.
            cashier = JSON.parseObject(in.useDelimiter("\\A").next()).getJSONObject("data");
        }
        // Sets the static paid flag only around this single payV2 call, and the finally block
        // clears it, so later tests see the flag unset.
        PayTask.paid = true;
        try {
            // Passes the cashier's alipayResult to payV2 and asserts that the result status is
            // "9000".
            assertEquals("9000", new PayTask(null).payV2(cashier.getString("alipayResult"), true).get("resultStatus"));
        } finally {
            PayTask.paid = false;
        }
    }

    /** Generates the user's SM2 key share (job 1) the way the app does: sendRequest(256, user, pin, dn). */
    protected String registerSm2(CryptoSegment model) throws InterruptedException {
        // The five-argument sendRequest (key size, user, PIN, DN, callback) is the registration
        // job; its notice is the Base64 public key that the tests then compare with certificates.
        Answer answer = new Answer();
        model.sendRequest(256, USER, PIN, DN, answer);
        return answer.ok();
    }
}
