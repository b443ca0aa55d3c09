/*
 * Drives the page bridge registered as security from an H5 page under Robolectric, against a
 * portal server started once for the class, through PIN creation and entry, certificate orders,
 * payment, issue, status queries, SM2 signing and decryption. Each test opens a page for a fresh
 * user with openPage and calls bridge methods through call, which waits until the WebView's last
 * evaluated script begins with the expected lib.security callback; args then extracts its quoted
 * arguments. applyCert chains createPin, an order, payment and issue, so later tests start with an
 * issued certificate and check the bridge's results with Bouncy Castle.
 */
package cn.valvofen.lib.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.valvofen.lib.pay.jsinterface.PayJSInterface;
import cn.valvofen.lib.security.jsinterface.SecurityJSInterface;
import cn.valvofen.lib.security.pin.CreatePinActivity;
import cn.valvofen.lib.security.pin.InputPinDialogFragment;
import cn.valvofen.lib.security.pin.PinView;
import portal.PortalServer;
import portal.PortalState;
import quatetix.saas.mobileshield.sdk.business.ShieldTestSupport;

/**
 * The page's "security" bridge (SecurityNode registers it at the app's start) against the portal, CA and
 * post-info stand-ins: the PIN, the CA order and certificate, then signing and decrypting with it; each
 * answer reaches the page as a lib.security.* call.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest extends ShieldTestSupport {
    /**
     * Shared by publicKey to decode certificate points and to build the domain parameters used for
     * encryption and verification.
     */
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    /**
     * A static counter that, together with nanoTime in openPage, keeps each test's user id
     * distinct, so portal state such as a stored PIN is never carried into another test.
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();
    private DefaultWebViewActivity page;
    private SecurityJSInterface security;
    private String user;
    private String caUser;

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalServer.start();
    }

    /** A signed-in user on an H5 page of the app. */
    private void openPage() {
        openPage("sec-" + (++users) + "-" + System.nanoTime());
    }

    private void openPage(String userId) {
        // Closing every activity left by earlier tests means the started activity read below is
        // this page's.
        ActivityStack.getInstance().finishAll();
        user = userId;
        // The CA user id is the user id prefixed by the same caId that every order here carries;
        // status queries, signing and decryption all name the user by it.
        caUser = "10002_" + user;
        // The token is issued by the portal's own state with TOKEN_TTL, so the bridge's portal
        // requests are accepted for this user.
        UserSession.setAuthToken(PortalServer.STATE.issueToken(user, PortalState.TOKEN_TTL));
        UserSession.setUserId(user);
        UserSession.setUserInfo("{\"idCard\":\"110101199001011234\",\"realName\":\"Zhang San\"}");
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/ca/apply"));
        // The launcher only records an intent under Robolectric, so the activity is built and set
        // up from it here.
        page = Robolectric.buildActivity(DefaultWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The bridge object is fetched after the looper has run, so the page has already
        // registered its interfaces.
        security = (SecurityJSInterface) shadowOf(webView()).getJavascriptInterface("security");
    }

    private android.webkit.WebView webView() {
        // Resolved again on every call rather than cached, following the same fragment-container
        // path as the page's setup.
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(cn.talrolor.lib.webview.core.R.id.lib_webview_component_activity_fragment_container);
        return (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
    }

    /** Calls the bridge as the page does and waits for the page's callback that starts with prefix. */
    private String call(Runnable bridgeCall, String prefix) throws InterruptedException {
        // a page's calls come apart in time (the bridge ignores a second tap within 500 ms)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Evaluates a no-op script so the last evaluated script is reset. Without it, an earlier
        // callback with the same prefix would satisfy the loop at once.
        webView().evaluateJavascript("//", null);
        bridgeCall.run();
        // Up to 3000 rounds of 10 ms, about 30 seconds, idling the looper each round so posted
        // callbacks reach the WebView.
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script.startsWith(prefix)) {
                return script;
            }
            Thread.sleep(10);
        }
        // The failure names the script that did arrive, which usually carries the bridge's error
        // code and message.
        fail("no " + prefix + " but " + shadowOf(webView()).getLastEvaluatedJavascript());
        return null;
    }

    private static String[] args(String script) {
        // Collects every single-quoted substring in order, so unquoted values such as true are
        // skipped. For f(true, '', 'abc') the result is ["", "abc"], which is why index 1 holds
        // the payload in the signing and decryption callbacks.
        Matcher m = Pattern.compile("'([^']*)'").matcher(script);
        java.util.List<String> found = new java.util.ArrayList<>();
        while (m.find()) {
            found.add(m.group(1));
        }
        return found.toArray(new String[0]);
    }

    private static void typePin(PinView pinView, String pin) {
        // Setting the edit text's whole content at once acts as entering all six digits.
        pinView.getEditText().setText(pin);
    }

    /** The PIN screen: six digits, the same six again, stored by the portal. */
    private void createPin() throws InterruptedException {
        security.showCreatePinPage();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(page).getNextStartedActivity();
        CreatePinActivity screen = Robolectric.buildActivity(CreatePinActivity.class, intent).setup().get();
        PinView pinView = (PinView) screen.findViewById(R.id.lib_security_activity_create_pin_code);
        typePin(pinView, PIN);
        // The empty input after the first entry shows the screen has moved on to the confirmation
        // step.
        assertEquals("", pinView.getInputContent());
        // The confirming entry runs inside call, which waits for the callback carrying code 0, an
        // empty message and the PIN.
        assertEquals("lib.security.onPinCreateCompleteCallback('0', '', '" + PIN + "');",
                call(() -> typePin(pinView, PIN), "lib.security.onPinCreateCompleteCallback"));
        assertTrue(screen.isFinishing());
    }

    /** The CA order, paid, then the certificate for it. */
    private void applyCert() throws Exception {
        createPin();
        // A personal order (unit false) whose id P-user is reused for payment and for applyCert.
        String order = "{\"unit\":false,\"caId\":\"10002\",\"orderId\":\"P-" + user + "\",\"invoiceTitle\":{\"email\":\"zs@mail.example\"}}";
        assertEquals("lib.security.onCreateApplyCertOrderCallback('0', '');",
                call(() -> security.createApplyCertOrder(order), "lib.security.onCreateApplyCertOrderCallback"));
        // Payment comes before issue; anUnpaidApplicationLogsNoPin shows applyCert answering false
        // without it.
        pay("P-" + user);
        assertEquals("lib.security.onApplyCertCallback(true, '');", call(() -> security.applyCert(
                "{\"caId\":\"10002\",\"orderId\":\"P-" + user + "\"}"), "lib.security.onApplyCertCallback"));
    }

    private static ECPublicKeyParameters publicKey(byte[] certificate) throws Exception {
        // Takes the subject public key bytes from the X.509 certificate and decodes them as a
        // point on the SM2 curve, then pairs it with the curve's generator and order.
        byte[] point = new X509CertificateHolder(certificate).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        return new ECPublicKeyParameters(CURVE.getCurve().decodePoint(point),
                new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN()));
    }

    /** SM2 C1C3C2 to the user's encryption certificate, C1 without its 04, as the SDK takes it. */
    private String encryptToUser(byte[] plain) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey(ca.account(caUser, "SM2").encCertificate), new SecureRandom()));
        byte[] out = engine.processBlock(plain, 0, plain.length);
        // C1 starts with the uncompressed-point byte, so copying from index 1 drops it before
        // Base64 encoding.
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(out, 1, out.length));
    }

    @Test
    public void thePinScreenTakesSixDigitsTwiceAndThePinDialogHandsItsPinToThePage() throws Exception {
        openPage();
        security.showCreatePinPage();
        ShadowLooper.idleMainLooper();
        CreatePinActivity screen = Robolectric.buildActivity(CreatePinActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        PinView pinView = (PinView) screen.findViewById(R.id.lib_security_activity_create_pin_code);
        // a different confirmation starts over
        typePin(pinView, "111111");
        typePin(pinView, "222222");
        typePin(pinView, PIN);
        assertEquals("lib.security.onPinCreateCompleteCallback('0', '', '" + PIN + "');",
                call(() -> typePin(pinView, PIN), "lib.security.onPinCreateCompleteCallback"));
        // The portal records each request path, and the PIN must have been sent to the
        // setUserCAPin endpoint.
        assertTrue(PortalServer.STATE.calls.stream().anyMatch(c -> c.contains("/caorder/setUserCAPin")));

        // the portal keeps the first PIN: a second screen stays open, and leaving it tells the page
        security.showCreatePinPage();
        ShadowLooper.idleMainLooper();
        CreatePinActivity again = Robolectric.buildActivity(CreatePinActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        PinView second = (PinView) again.findViewById(R.id.lib_security_activity_create_pin_code);
        typePin(second, "654321");
        typePin(second, "654321");
        // Waits up to 1500 rounds of 10 ms for the toast the portal's refusal produces.
        for (int i = 0; i < 1500 && !"已经设置过证书密码".equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("已经设置过证书密码", ShadowToast.getTextOfLatestToast());
        assertTrue(!again.isFinishing());
        // Finishing the screen by hand yields code -1 with an empty PIN, the same shape as the
        // cancelled dialog below.
        assertEquals("lib.security.onPinCreateCompleteCallback('-1', '设置移动证书密码失败 [用户取消]', '');",
                call(again::finish, "lib.security.onPinCreateCompleteCallback"));

        security.showInputPinDialog("开标大厅");
        ShadowLooper.idleMainLooper();
        // The dialog is found by its class's simple name, which is the tag it is added under.
        InputPinDialogFragment dialog = (InputPinDialogFragment) page.getSupportFragmentManager()
                .findFragmentByTag(InputPinDialogFragment.class.getSimpleName());
        PinView input = (PinView) dialog.getView().findViewById(R.id.lib_security_dialog_input_pin_code);
        assertEquals("lib.security.onPinInputCompleteCallback('0', '', '" + PIN + "');",
                call(() -> typePin(input, PIN), "lib.security.onPinInputCompleteCallback"));
    }

    @Test
    public void closingThePinDialogWithoutAPinTellsThePage() throws Exception {
        openPage();
        security.showInputPinDialog("开标大厅");
        ShadowLooper.idleMainLooper();
        InputPinDialogFragment dialog = (InputPinDialogFragment) page.getSupportFragmentManager()
                .findFragmentByTag(InputPinDialogFragment.class.getSimpleName());
        // back, or a tap outside the dialog
        assertEquals("lib.security.onPinInputCompleteCallback('-1', '输入移动证书密码失败 [用户取消]', '');",
                call(() -> dialog.getDialog().cancel(), "lib.security.onPinInputCompleteCallback"));
    }

    @Test
    public void anUnpaidApplicationLogsNoPin() throws Exception {
        openPage();
        createPin();
        String order = "{\"unit\":false,\"caId\":\"10002\",\"orderId\":\"P-" + user + "\",\"invoiceTitle\":{\"email\":\"zs@mail.example\"}}";
        // The prefixes include the expected outcome, code 0 for the order and false for issue, so
        // call fails on any other result.
        call(() -> security.createApplyCertOrder(order), "lib.security.onCreateApplyCertOrderCallback('0'");
        call(() -> security.applyCert("{\"caId\":\"10002\",\"orderId\":\"P-" + user + "\"}"), "lib.security.onApplyCertCallback(false");
        // No log line may contain the PIN, whether in JSON form or as key=value.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("\"pin\":\"" + PIN + "\"") || log.msg.contains("pin=" + PIN)));
    }

    @Test
    public void appliedCertificateShowsItsStatusAndItsSignatureVerifies() throws Exception {
        openPage();
        applyCert();
        byte[] signCert = ca.account(caUser, "SM2").certificate;
        // The query carries the signing certificate's raw public key bytes in Base64, as the first
        // two entries use it.
        String publicKey = Base64.getEncoder().encodeToString(
                new X509CertificateHolder(signCert).getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        // Four entries: the matching key, the same key with status 5, a key that is not the
        // certificate's, and a user without an account. The assertions below expect EXIST, MORE,
        // EXCEPTION and NOT_EXIST for them in that order.
        String query = "{\"certType\":\"SM2_SIGNATURE\",\"datas\":["
                + "{\"caUserId\":\"" + caUser + "\",\"publicKey\":\"" + publicKey + "\",\"toTime\":\"2099-01-01 00:00:00\",\"nowDate\":\"2024-01-01 00:00:00\"},"
                + "{\"caUserId\":\"" + caUser + "\",\"publicKey\":\"" + publicKey + "\",\"status\":5,\"toTime\":\"2099-01-01 00:00:00\",\"nowDate\":\"2024-01-01 00:00:00\"},"
                + "{\"caUserId\":\"" + caUser + "\",\"publicKey\":\"AAAA\"},"
                + "{\"caUserId\":\"10002_nobody\"}]}";
        JSONArray statuses = JSON.parseArray(args(call(() -> security.queryCertStatus(query),
                "lib.security.onQueryCertStatusCallback"))[0].replace("\\\"", "\""));
        java.util.Map<String, String> seen = new java.util.HashMap<>();
        for (int i = 0; i < statuses.size(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            // Entries sharing a user and status key are joined with a bar, so a duplicated report
            // would make the exact-match assertions fail.
            seen.merge(status.getString("caUserId") + " " + status.getString("status"), status.getString("errorMsg"), (a, b) -> a + "|" + b);
        }
        assertEquals("有效", seen.get(caUser + " EXIST"));
        // a user who left the certificate's company: NOUNIT, reported as MORE once the certificate is found
        assertEquals("无效 (用户已离开证书所属单位)", seen.get(caUser + " MORE"));
        assertEquals("无效 (查询失败)", seen.get(caUser + " EXCEPTION"));
        assertEquals("无效 (用户更换手机设备,导致无法获取原设备中的密钥)", seen.get("10002_nobody NOT_EXIST"));

        byte[] text = "投标文件 2024-001: 1,000,000".getBytes(StandardCharsets.UTF_8);
        // The PIN is left as %s so the same request is reused with the correct PIN and with a
        // wrong one.
        String sign = "{\"algorithm\":2,\"caUserId\":\"" + caUser + "\",\"pin\":\"%s\",\"plaintext\":\""
                + Base64.getEncoder().encodeToString(text) + "\",\"pretreatmentPlaintext\":true}";
        String[] signed = args(call(() -> security.signature(String.format(sign, PIN)), "lib.security.onSignatureCallback(true"));
        // The callback's second quoted argument is the raw signature, r followed by s at 32 bytes
        // each, which is rebuilt below as a DER sequence of two INTEGERs for SM2Signer.
        byte[] rs = Base64.getDecoder().decode(signed[1]);
        ASN1EncodableVector v = new ASN1EncodableVector();
        // BigInteger with signum 1 reads each half as unsigned, so a leading byte of 0x80 or more
        // does not turn the value negative.
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))));
        // SM2Signer applies its own SM2 preprocessing to the plain text, so verification passes
        // only if the bridge, asked for pretreatment, signed the same digest with the
        // certificate's key.
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, publicKey(signCert));
        verifier.update(text, 0, text.length);
        assertTrue(verifier.verifySignature(new DERSequence(v).getEncoded()));

        // a wrong PIN and a call without its parameters fail through the page's callbacks
        call(() -> security.signature(String.format(sign, "000000")), "lib.security.onSignatureCallback(false");
        // Missing fields are rejected before any key is used: false, a parameter error and the
        // text null in place of a signature.
        assertEquals("lib.security.onSignatureCallback(false, '签名失败 [参数不合法]', 'null');",
                call(() -> security.signature("{\"caUserId\":\"" + caUser + "\"}"), "lib.security.onSignatureCallback"));
        assertEquals("lib.security.onApplyCertCallback(false, '申请证书失败: [参数不合法]');",
                call(() -> security.applyCert("{\"caId\":\"10002\"}"), "lib.security.onApplyCertCallback"));
    }

    @Test
    public void textsEncryptedToTheUsersCertificateDecryptAlsoAsAnEnvelopeForAes() throws Exception {
        openPage();
        applyCert();
        byte[] text = "bid key 0123456789".getBytes(StandardCharsets.UTF_8);
        String decrypt = "{\"caId\":\"10002\",\"caUserId\":\"" + caUser + "\",\"pin\":\"%s"
                + "\",\"certAlgorithm\":\"SM2\",\"ciphertext\":\"" + encryptToUser(text) + "\"}";
        // The second quoted argument is the recovered plaintext in Base64.
        String[] decrypted = args(call(() -> security.privateKeyDecryptData(String.format(decrypt, PIN)), "lib.security.onPrivateKeyDecryptDataCallback(true"));
        assertEquals(new String(text, StandardCharsets.UTF_8), new String(Base64.getDecoder().decode(decrypted[1]), StandardCharsets.UTF_8));

        // A random 16-byte AES key is sent encrypted to the user's encryption certificate as the
        // digital envelope, alongside the text encrypted with AES/ECB/PKCS5Padding under that key.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String envelope = "{\"symmetricEncryptAlgorithm\":\"AES_ECB\",\"caId\":\"10002\",\"caUserId\":\"" + caUser
                + "\",\"pin\":\"" + PIN + "\",\"certAlgorithm\":\"SM2\",\"digitalEnvelope\":\"" + encryptToUser(key)
                + "\",\"ciphertext\":\"" + Base64.getEncoder().encodeToString(aes.doFinal(text)) + "\"}";
        String[] opened = args(call(() -> security.decryptDigitalEnvelopeAndData(envelope),
                "lib.security.onDecryptDigitalEnvelopeAndDataCallback(true"));
        // The callback returns the recovered key at index 1 and the decrypted text at index 2,
        // both in Base64.
        assertEquals(Base64.getEncoder().encodeToString(key), opened[1]);
        assertEquals(new String(text, StandardCharsets.UTF_8), new String(Base64.getDecoder().decode(opened[2]), StandardCharsets.UTF_8));

        call(() -> security.privateKeyDecryptData(String.format(decrypt, "000000")), "lib.security.onPrivateKeyDecryptDataCallback(false");
        // An empty request yields false with a parameter error and two empty strings in place of
        // key and text.
        assertEquals("lib.security.onDecryptDigitalEnvelopeAndDataCallback(false, '解密失败 [参数不合法]', '', '');",
                call(() -> security.decryptDigitalEnvelopeAndData("{}"), "lib.security.onDecryptDigitalEnvelopeAndDataCallback"));
    }

    @Test
    public void aCompanyUserGetsAUnitCertificateOnlyOnceTheOrderIsPaid() throws Exception {
        // A fixed user id, so the certificate subject checked at the end has a known CN.
        openPage("u1001");
        createPin();
        // nanoTime keeps the order id distinct from orders placed earlier on the same portal.
        String orderId = "U-" + System.nanoTime();
        String order = "{\"unit\":true,\"caId\":\"10002\",\"orderId\":\"" + orderId + "\",\"invoiceTitle\":"
                + "{\"companyName\":\"示例建设工程有限公司\",\"invoiceNum\":\"91110000MA00000001\",\"email\":\"zm@mail.example\"}}";
        assertEquals("lib.security.onCreateApplyCertOrderCallback('0', '');",
                call(() -> security.createApplyCertOrder(order), "lib.security.onCreateApplyCertOrderCallback"));
        String apply = "{\"caId\":\"10002\",\"orderId\":\"" + orderId + "\"}";
        // Alipay answers unpaid here: the CA refuses the pay status the app asks it to refresh
        assertEquals("lib.security.onApplyCertCallback(false, '通知证书支付状态刷新失败');",
                call(() -> security.applyCert(apply), "lib.security.onApplyCertCallback"));
        // paid through the page's pay bridge: the app tells the CA of the payment, and the CA takes it
        PayJSInterface pay = (PayJSInterface) shadowOf(webView()).getJavascriptInterface("pay");
        // PayTask.paid is a static flag; the finally block clears it so other tests still see an
        // unpaid order.
        PayTask.paid = true;
        try {
            call(() -> pay.startPay("{\"orderId\":\"" + orderId + "\",\"platform\":2,\"goodsType\":0}"), "lib.pay.onPayCallback(true");
        } finally {
            PayTask.paid = false;
        }
        // The notice to the CA runs after the pay callback, so this waits up to 1500 rounds for
        // its success log line before applying again.
        for (int i = 0; i < 1500 && ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("北京CA通知成功结果返回")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("北京CA通知成功结果返回")));
        assertEquals("lib.security.onApplyCertCallback(true, '');", call(() -> security.applyCert(apply), "lib.security.onApplyCertCallback"));
        // The subject carries the invoice's company name as O and the user id as CN, showing a
        // unit certificate was issued.
        assertEquals(new X500Name("C=CN,O=示例建设工程有限公司,CN=u1001"),
                new X509CertificateHolder(ca.account(caUser, "SM2").certificate).getSubject());
    }

    /** The CA token of an order, as the portal gives it to the page. */
    private JSONObject caToken(String orderId) throws Exception {
        // Posts the order id and the session's auth token to the portal's getCAToken endpoint and
        // reads the whole body, using the \A delimiter, before returning its data object.
        HttpURLConnection http = (HttpURLConnection) new URL(DomainManager.getApiUrl("/caorder/getCAToken")).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"orderId\":\"" + orderId + "\",\"authToken\":\"" + UserSession.getAuthToken() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            return JSON.parseObject(in.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    @Test
    public void ordersChangeAnIssuedCertificateAndRefuseMissingParameters() throws Exception {
        openPage();
        applyCert();
        // The envsn of the certificate issued for the P- order is what the change order refers to.
        String envsn = caToken("P-" + user).getString("envsn");
        String modify = "{\"unit\":false,\"caId\":\"10002\",\"orderId\":\"M-" + user + "\",\"envsn\":\"%s\","
                + "\"invoiceTitle\":{\"companyName\":\"Bidder Ltd\",\"invoiceNum\":\"9111\",\"email\":\"zs@mail.example\"}}";
        assertEquals("lib.security.onModifyCertCallback('0', '');",
                call(() -> security.modifyCert(String.format(modify, envsn)), "lib.security.onModifyCertCallback"));
        // A successful change leaves the new M- order with its own envsn.
        assertTrue(caToken("M-" + user).getString("envsn") != null);
        // a change needs an issued certificate
        call(() -> security.modifyCert(String.format(modify, "ENV-none").replace("M-", "N-")), "lib.security.onModifyCertCallback('1'");
        // Orders missing their parameters answer with code 2 and a parameter error, separate from
        // code 1 for a refused change and code 0 for success.
        assertEquals("lib.security.onModifyCertCallback('2', '创建变更证书订单失败 [参数不合法]');",
                call(() -> security.modifyCert("{\"caId\":\"10002\",\"orderId\":\"Y\"}"), "lib.security.onModifyCertCallback"));
        assertEquals("lib.security.onCreateApplyCertOrderCallback('2', '创建申请证书订单失败 [参数不合法]');",
                call(() -> security.createApplyCertOrder("{\"caId\":\"10002\",\"orderId\":\"X\"}"), "lib.security.onCreateApplyCertOrderCallback"));
        assertEquals("lib.security.onCreateUpdateCertDateOrderCallback('2', '创建延期证书订单失败 [参数不合法]');",
                call(() -> security.createUpdateCertDateOrder("{\"caId\":\"10002\",\"orderId\":\"R-1\"}"),
                        "lib.security.onCreateUpdateCertDateOrderCallback"));
    }
}
