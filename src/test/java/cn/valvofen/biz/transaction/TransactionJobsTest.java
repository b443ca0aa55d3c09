/*
 * Drives the page's trade bridge end to end against the portal server. Each signing or decrypting
 * test first builds a signed-in bidder with a PIN and an issued certificate, then calls
 * TransactionJSInterface methods the way page script would. call() is the shared wait: it runs the
 * main looper in steps and polls the WebView's last evaluated script for a callback prefix, and
 * args() pulls the quoted arguments out of that script. The portal's call log is cumulative, so
 * tests count calls before a step and compare the difference after it. UserSession, ActivityStack
 * and PortalServer.STATE are static and outlive each test, so every setup overwrites them.
 */
package cn.valvofen.biz.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.valvofen.biz.transaction.jsinterface.TransactionJSInterface;
import cn.valvofen.lib.security.jsinterface.SecurityJSInterface;
import portal.PortalServer;
import portal.PortalState;
import portal.Trades;
import quatetix.saas.mobileshield.sdk.business.ShieldTestSupport;

/**
 * The page's "appTransaction" bridge (TransactionNode registers it at the app's start) against the trade
 * center of the portal stand-in and the CA and post-info stand-ins: a bidder whose certificate the CA issued
 * through the page's "security" bridge signs a channel's files, decrypts bid keys, finds a signed file on the
 * chain, cancels, and is refused; every answer reaches the page as a lib.appTransaction.* call.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest extends ShieldTestSupport {
    /**
     * Static because JUnit builds a new instance for every test. Together with System.nanoTime it
     * gives each bidder an id no earlier test in this JVM has used in the portal's shared state.
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();
    private DefaultWebViewActivity page;
    /**
     * The "appTransaction" bridge object, read off the page's WebView in setup; tests call its
     * methods directly as page script would.
     */
    private TransactionJSInterface trade;
    private String user;
    /**
     * The user id prefixed with the CA id and an underscore, the form the page passes as caUserId;
     * for user "tx-1-42" it is "10002_tx-1-42".
     */
    private String caUser;

    /**
     * The portal keeps its state for the whole class, which is why every test works under a fresh
     * user id.
     */
    @BeforeClass
    public static void startPortal() throws Exception {
        PortalServer.start();
    }

    /** A signed-in bidder on an H5 page, whose PIN is set and whose certificate the CA issued for a paid CA order. */
    private void bidderWithCertificate() throws Exception {
        // Closes screens left open by an earlier test, so the activity stack starts empty.
        ActivityStack.getInstance().finishAll();
        user = "tx-" + (++users) + "-" + System.nanoTime();
        caUser = "10002_" + user;
        // The token is issued straight from the portal's state with its normal lifetime, so no
        // login flow runs.
        UserSession.setAuthToken(PortalServer.STATE.issueToken(user, PortalState.TOKEN_TTL));
        UserSession.setUserId(user);
        UserSession.setUserInfo("{\"idCard\":\"110101199001011234\",\"realName\":\"Zhang San\"}");
        // The PIN is set by a plain HTTP request to the portal's API, outside any bridge;
        // setDoOutput turns it into a POST. The 200 check must pass before the page opens, because
        // the later certificate, signing and decrypting steps all use this PIN.
        HttpURLConnection http = (HttpURLConnection) new URL(DomainManager.getApiUrl("/caorder/setUserCAPin")).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", UserSession.getAuthToken());
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"userPin\":\"" + PIN + "\",\"userId\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        // The launcher only records a start intent under Robolectric; the next line builds the
        // activity from that recorded intent.
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/trade/hall"));
        page = Robolectric.buildActivity(DefaultWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Lets the fragment and its WebView attach, so the bridges are registered before they are
        // looked up by their script names.
        ShadowLooper.idleMainLooper();
        SecurityJSInterface security = (SecurityJSInterface) shadowOf(webView()).getJavascriptInterface("security");
        trade = (TransactionJSInterface) shadowOf(webView()).getJavascriptInterface("appTransaction");
        // Order matters: the CA order is created and must answer '0' first, then it is paid, and
        // only then is the certificate applied for. Each step waits for its own callback before
        // the next starts.
        call(() -> security.createApplyCertOrder("{\"unit\":false,\"caId\":\"10002\",\"orderId\":\"P-" + user
                + "\",\"invoiceTitle\":{\"email\":\"zs@mail.example\"}}"), "lib.security.onCreateApplyCertOrderCallback('0'");
        pay("P-" + user);
        call(() -> security.applyCert("{\"caId\":\"10002\",\"orderId\":\"P-" + user + "\"}"), "lib.security.onApplyCertCallback(true");
    }

    /**
     * Walks from the activity to its WebViewFragment, then to the BaseWebView wrapper in the
     * container and its Android WebView. It is resolved again on every call instead of being
     * cached.
     */
    private WebView webView() {
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(cn.talrolor.lib.webview.core.R.id.lib_webview_component_activity_fragment_container);
        return (WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
    }

    /** Calls the bridge as the page does and waits (the app's clock running on) for the page's callback that starts with prefix. */
    private String call(Runnable bridgeCall, String prefix) throws InterruptedException {
        // One second of app clock lets work posted earlier run before the bridge call. The dummy
        // "//" script then replaces the last evaluated script, so a callback left over from an
        // earlier call with the same prefix cannot be taken for this call's answer. Two signature
        // calls in a row depend on this.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        webView().evaluateJavascript("//", null);
        bridgeCall.run();
        // Up to 4000 rounds of 100 ms app clock plus 10 ms real sleep, which is 400 s of app time
        // and at least 40 s of wall time. The real sleep gives the bridge's background threads and
        // the portal time to answer.
        for (int i = 0; i < 4000; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script.startsWith(prefix)) {
                return script;
            }
            Thread.sleep(10);
        }
        fail("no " + prefix + " but " + shadowOf(webView()).getLastEvaluatedJavascript());
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    private static List<String> args(String script) {
        // Matches each single-quoted argument and lets a backslash escape the next character; the
        // possessive quantifier stops backtracking on long payloads. Unquoted arguments such as
        // true or 0 are skipped. For "f(true, '', 'QR-1', 'a\"b');" the result is ["", "QR-1",
        // "a\"b"] once the escaped quote is turned back into a plain one.
        Matcher m = Pattern.compile("'((?:[^'\\\\]|\\\\.)*+)'").matcher(script);
        List<String> found = new ArrayList<>();
        while (m.find()) {
            found.add(m.group(1).replace("\\\"", "\""));
        }
        return found;
    }

    private static long calls(String path) {
        // Counts every logged portal request whose text contains the path, across all tests so
        // far, which is why callers compare against a count taken beforehand.
        return PortalServer.STATE.calls.stream().filter(c -> c.contains(path)).count();
    }

    @Test
    public void aChannelsTwoDigestsAreSignedAndAcceptedAndTheFileIsFoundOnTheChainByItsHash() throws Exception {
        bidderWithCertificate();
        // A signing task whose last argument is 2; task.docs then holds two files, and the
        // assertions below use indexes 0 and 1.
        Trades.Task task = Trades.openSigning("QR-S-" + user, user, "城市道路改造工程 第2标段", 2);
        long uploads = calls("/trade/uploadSignResult");
        // needUploadCert and caUserId tie the request to the certificate issued in setup.
        String content = "{\"companyId\":\"C1\",\"qrCode\":\"" + task.qrCode + "\",\"needUploadCert\":true,\"caUserId\":\"" + caUser + "\"}";
        String script = call(() -> trade.getSignatureContent(content), "lib.appTransaction.onGetSignatureContentCallback");
        // The arguments are the success flag, an empty error, the channel's qrCode and only the
        // first file's digest.
        assertEquals("lib.appTransaction.onGetSignatureContentCallback(true, '', '" + task.qrCode + "', '"
                + task.docs.get(0).fileDigest + "');", script);

        // the page signs the content it got; the trade center hands out the second digest in the same flow
        String sign = "{\"companyId\":\"C1\",\"qrCode\":\"" + task.qrCode + "\",\"pin\":\"" + PIN
                + "\",\"pretreatmentPlaintext\":true,\"signatureContent\":\"" + task.docs.get(0).fileDigest + "\"}";
        // A single signature call covers both files: the second digest is fetched and signed
        // inside the same flow without another page call.
        assertEquals("lib.appTransaction.onSignatureCallback(true, '');",
                call(() -> trade.signature(sign), "lib.appTransaction.onSignatureCallback"));
        // both signatures verified against the signing certificate the CA issued
        assertNotNull(task.docs.get(0).signature);
        assertNotNull(task.docs.get(1).signature);
        // Two uploads since the baseline, one for each signed digest.
        assertEquals(uploads + 2, calls("/trade/uploadSignResult"));

        // the second file on the chain: its bid info opened with the user's encryption certificate
        String query = "{\"hash\":\"" + task.docs.get(1).fileDigest + "\",\"pin\":\"" + PIN + "\"}";
        // The callback's first quoted argument is a JSON array, and the result for the hash is its
        // first element.
        JSONObject result = JSON.parseArray(args(call(() -> trade.queryProjectByHash(query),
                "lib.appTransaction.onQueryProjectByHashCallback")).get(0)).getJSONObject(0);
        assertTrue(result.toString(), result.getBooleanValue("success"));
        JSONObject project = result.getJSONObject("projectData");
        assertEquals("城市道路改造工程 第2标段", project.getString("projectName"));
        assertEquals(task.docs.get(1).fileDigest, project.getString("fileHash"));
        assertEquals(task.docs.get(1).signature, project.getString("userSignatureValue"));
        assertEquals(user, project.getString("userName"));
        assertEquals("公共资源交易中心", project.getString("tradingCenterName"));
        // a hash the chain does not hold
        assertEquals("lib.appTransaction.onQueryProjectByHashCallback('[{\"errorMsg\":\"查询项目信息失败 [Hash不存在]\",\"success\":false}]');",
                call(() -> trade.queryProjectByHash("{\"hash\":\"AAAA\",\"pin\":\"" + PIN + "\"}"),
                        "lib.appTransaction.onQueryProjectByHashCallback").replace("\\\"", "\""));
    }

    @Test
    public void threeHundredAndOneKeysAreDecryptedInTwoPagesAndUploaded() throws Exception {
        bidderWithCertificate();
        // 301 keys is one more than a page of 300.
        Trades.Task task = Trades.openDecrypting("QR-D-" + user, user, 301);
        long uploads = calls("/trade/uploadDecryptInfo");
        String ask = "{\"companyId\":\"C1\",\"qrCode\":\"" + task.qrCode + "\"}";
        List<String> content = args(call(() -> trade.getDecryptContent(ask), "lib.appTransaction.onGetDecryptContentCallback"));
        // The first quoted argument is the error text, empty on success; the second is the content
        // JSON.
        assertEquals("", content.get(0));
        assertEquals(301, JSON.parseObject(content.get(1)).getJSONObject("data").getJSONArray("decryptInfos").size());

        String decrypt = "{\"companyId\":\"C1\",\"qrCode\":\"" + task.qrCode + "\",\"pin\":\"" + PIN + "\",\"decryptContent\":\"1\"}";
        // The success form ends with two numbers, both 0 here.
        assertEquals("lib.appTransaction.onDecryptDataCallback(true, '', 0, 0);",
                call(() -> trade.decryptData(decrypt), "lib.appTransaction.onDecryptDataCallback"));
        // a page of 300 and one of 1, each uploaded; the last upload carries all 301
        assertEquals(uploads + 2, calls("/trade/uploadDecryptInfo"));
        // Every key reached the portal, including the lone key on the second page.
        for (Trades.Key key : task.keys) {
            assertNotNull(key.uploaded);
        }
    }

    @Test
    public void withoutAUserIdTheContentRequestFailsInsteadOfWaiting() throws Exception {
        // No bidderWithCertificate here: the session's user id is empty, and no PIN, token or
        // certificate is set up.
        ActivityStack.getInstance().finishAll();
        UserSession.setUserId("");
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/trade/hall"));
        page = Robolectric.buildActivity(DefaultWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        trade = (TransactionJSInterface) shadowOf(webView()).getJavascriptInterface("appTransaction");
        // The failure arrives through the normal callback with the error text, the qrCode echoed
        // back and an empty digest, so call() returns and does not poll until timeout.
        assertEquals("lib.appTransaction.onGetSignatureContentCallback(false, '获取UUID失败 [用户ID为空]', 'QR-1', '');",
                call(() -> trade.getSignatureContent("{\"qrCode\":\"QR-1\"}"), "lib.appTransaction.onGetSignatureContentCallback"));
    }

    @Test
    public void aCancelEndsTheFlowAndAWrongPinAnUnknownCodeAndThePuhuaSignerFail() throws Exception {
        bidderWithCertificate();
        // the trade center has no file for the channel yet: the flow polls until the page cancels
        Trades.Task waiting = Trades.openSigning("QR-C-" + user, user, "P", 0);
        long polls = calls("/trade/getSignInfo");
        // Called directly, not through call(), because no callback comes until the channel is
        // closed.
        trade.signature("{\"qrCode\":\"" + waiting.qrCode + "\",\"pin\":\"" + PIN + "\",\"signType\":1}");
        // Waits until at least two new getSignInfo polls have been logged, proving the flow is
        // still polling. It gives up after 1000 rounds, and the cancel below is then checked
        // anyway.
        for (int i = 0; i < 1000 && calls("/trade/getSignInfo") < polls + 2; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("lib.appTransaction.onSignatureCallback(false, '签名失败 [用户取消]');",
                call(trade::closeChannel, "lib.appTransaction.onSignatureCallback"));
        // The portal marks the task closed when the page cancels.
        assertTrue(waiting.closed);

        // a wrong PIN: the failure goes to the trade center too, and the file stays unsigned
        Trades.Task task = Trades.openSigning("QR-W-" + user, user, "P", 1);
        // A PIN other than the one set in setup.
        String script = call(() -> trade.signature("{\"qrCode\":\"" + task.qrCode + "\",\"pin\":\"000000\",\"signType\":1}"),
                "lib.appTransaction.onSignatureCallback");
        assertTrue(script, script.startsWith("lib.appTransaction.onSignatureCallback(false, '"));
        // The error is reported to the portal after the page's callback, so it is polled for up to
        // 1500 × 10 ms.
        for (int i = 0; i < 1500 && task.docs.get(0).errorMsg == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(task.docs.get(0).errorMsg);
        assertNull(task.docs.get(0).signature);

        // the PUHUA signer goes through a WeChat mini program, and there is no WeChat here
        Trades.Task puhua = Trades.openSigning("QR-P-" + user, user, "P", 1);
        // signType 2 selects the signer that needs WeChat; the expected error names its absence.
        assertEquals("lib.appTransaction.onSignatureCallback(false, '签名失败 [微信未安装]');",
                call(() -> trade.signature("{\"qrCode\":\"" + puhua.qrCode + "\",\"pin\":\"" + PIN + "\",\"signType\":2}"),
                        "lib.appTransaction.onSignatureCallback"));

        // An unknown qrCode is refused at the first step, with the qrCode echoed back and an empty
        // digest.
        assertEquals("lib.appTransaction.onGetSignatureContentCallback(false, '获取UUID失败 [二维码无效]', 'QR-unknown', '');",
                call(() -> trade.getSignatureContent("{\"qrCode\":\"QR-unknown\"}"), "lib.appTransaction.onGetSignatureContentCallback"));
    }
}
