/*
 * Tests the "pay" bridge of a web page against the portal server, with PayTask's static paid flag
 * deciding whether a payment goes through. Each test opens the pay page, takes the bridge off its
 * WebView, calls startPay with an order JSON, and waitForCallback polls for a new
 * lib.pay.onPayCallback script. Tests that check events register this object on EventBus so
 * onCreatePay records every CreatePayEvent, and unpaid() resets the flag and unregisters after
 * each test. The browser test shows the order query running again after the page resumes, until
 * the portal hears of the payment.
 */
package cn.valvofen.lib.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.talrolor.lib.util.model.CreatePayEvent;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.valvofen.lib.pay.jsinterface.PayJSInterface;

import com.alipay.sdk.app.PayTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * A page pays through its "pay" bridge; the result comes back to it as lib.pay.onPayCallback(...).
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /**
     * Filled by onCreatePay only while this test object is registered on EventBus.
     */
    private final List<CreatePayEvent> events = new ArrayList<>();
    private ActivityController<DefaultWebViewActivity> page;
    private ShadowWebView webView;

    @BeforeClass
    public static void portal() throws Exception {
        PortalServer.start();
    }

    @After
    public void unpaid() {
        // paid is static and would leak into the next test if it were left true.
        PayTask.paid = false;
        // Runs after every test, including those that never registered.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onCreatePay(CreatePayEvent event) {
        events.add(event);
    }

    @Test
    public void aPayEndsUnpaidWithoutAlipayOrWeChat() throws Exception {
        PayJSInterface pay = openPayPage();

        // platform 2 with goodsType 0; without Alipay the callback fails with an unpaid message.
        pay.startPay("{\"orderId\":\"ca-1\",\"platform\":2,\"goodsType\":0}");
        assertEquals("lib.pay.onPayCallback(false, '没有支付宝, 订单未支付');", waitForCallback(null));

        // Kept so the next wait only accepts a different script; if the second callback were word
        // for word the same as the first, it would time out.
        String last = webView.getLastEvaluatedJavascript();
        pay.startPay("{\"orderId\":\"stamp-1\",\"platform\":1,\"goodsType\":1}");
        assertEquals("lib.pay.onPayCallback(false, '支付平台未安装');", waitForCallback(last));
    }

    @Test
    public void aPaidCaOrderPostsCreatePayEvent() throws Exception {
        // Registered before the pay starts, so the event posted on success is caught.
        EventBus.getDefault().register(this);
        PayTask.paid = true;
        PayJSInterface pay = openPayPage();

        pay.startPay("{\"orderId\":\"ca-2\",\"platform\":2,\"goodsType\":0}");

        assertEquals("lib.pay.onPayCallback(true, '支付成功');", waitForCallback(null));
        // Exactly one event for the one successful CA payment.
        assertEquals(1, events.size());
        assertEquals("ca-2", events.get(0).getData().getOrderId());

        // paying it again: the portal says it is paid already
        String last = webView.getLastEvaluatedJavascript();
        pay.startPay("{\"orderId\":\"ca-2\",\"platform\":2,\"goodsType\":0}");
        // The repeat succeeds with an empty message, because the portal reports the order as
        // already paid.
        assertEquals("lib.pay.onPayCallback(true, '');", waitForCallback(last));
    }

    @Test
    public void stampAndBackLetterOrdersArePaidByTheirOwnRules() throws Exception {
        EventBus.getDefault().register(this);
        PayTask.paid = true;
        PayJSInterface pay = openPayPage();

        pay.startPay("{\"orderId\":\"stamp-2\",\"platform\":2,\"goodsType\":1}");
        String last = waitForCallback(null);
        assertEquals("lib.pay.onPayCallback(true, '支付成功');", last);

        // a back letter is paid at the trading center the page names, and needs its third party
        pay.startPay("{\"orderId\":\"bl-1\",\"platform\":2,\"goodsType\":2,\"thirdpartType\":1,"
                + "\"tradingCenterHost\":\"http://" + System.getProperty("app.host") + "\"}");
        // The assignment chains the baseline, so each wait needs a callback newer than the one
        // before it.
        assertEquals("lib.pay.onPayCallback(false, '参数不合法');", last = waitForCallback(last));
        pay.startPay("{\"orderId\":\"bl-1\",\"platform\":2,\"goodsType\":2,\"thirdpartType\":1,\"thirdpartId\":\"g-9\","
                + "\"tradingCenterHost\":\"http://" + System.getProperty("app.host") + "\"}");
        assertEquals("lib.pay.onPayCallback(true, '支付成功');", waitForCallback(last));
        // A back letter order is looked up at the elgs path on the trading center host the page
        // passed.
        assertTrue(PortalServer.STATE.calls.toString().contains("POST /elgs/queryOrderDetail"));
        // No CreatePayEvent for stamp or back letter orders, even though both were paid.
        assertEquals(0, events.size());
    }

    @Test
    public void anOrderThePortalRefusesEndsThePayUnpaid() throws Exception {
        PayJSInterface pay = openPayPage();
        // no order number: the portal answers without Alipay's order info
        pay.startPayByParameter("ca", "{\"user_id\":\"u1\"}");
        assertEquals("lib.pay.onPayCallback(false, '支付失败');", waitForCallback(null));
    }

    @Test
    public void theOrderQueryIsRetriedUntilThePortalHearsOfThePayment() throws Exception {
        PayJSInterface pay = openPayPage();
        // platform 3 pays in the browser, which the bridge opens with an ACTION_VIEW intent.
        pay.startPay("{\"orderId\":\"ca-3\",\"platform\":3,\"goodsType\":0}");
        final Intent[] browser = new Intent[1];
        waitFor(() -> {
            // Drains every recorded start and keeps the first ACTION_VIEW intent; other intents
            // are dropped.
            for (Intent next; browser[0] == null
                    && (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                browser[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
            }
            return browser[0] != null;
        });

        // back from the browser before Alipay has told the portal
        int calls = PortalServer.STATE.calls.size();
        // Leaving for the browser and coming back; resuming the page makes it query the order.
        page.pause().stop().restart().start().resume();
        // The first query finds the order still unpaid.
        waitFor(() -> queries(calls) == 1);
        Thread.sleep(500);
        // the user paid in the browser: Alipay tells the portal
        PayTask.paid = true;
        // The payment is made with the browser URL; "9000" is the result status this call returns
        // when paid is set.
        assertEquals("9000", new PayTask(null).payV2(browser[0].getDataString(), true).get("resultStatus"));

        assertEquals("lib.pay.onPayCallback(true, '支付成功');", waitForCallback(null));
        // Two queries since the baseline: the one made before payment and the retry that saw it.
        assertEquals(2, queries(calls));
    }

    private static long queries(int from) {
        // subList from the baseline means earlier tests' queries are not counted.
        return PortalServer.STATE.calls.subList(from, PortalServer.STATE.calls.size()).stream()
                .filter(call -> call.contains("/caorder/queryOrderDetail")).count();
    }

    private PayJSInterface openPayPage() {
        // Built directly with a "url" extra, without going through the launcher.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultWebViewActivity.class)
                .putExtra("url", DomainManager.getH5Url("/caOrder/pay"));
        page = Robolectric.buildActivity(DefaultWebViewActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        // The WebView is found by searching the decor view, so the page's view nesting does not
        // matter.
        webView = Shadows.shadowOf(findWebView(page.get().getWindow().getDecorView()));
        return (PayJSInterface) webView.getJavascriptInterface("pay");
    }

    private String waitForCallback(final String before) throws InterruptedException {
        waitFor(() -> {
            String script = webView.getLastEvaluatedJavascript();
            // A null before accepts any pay callback; otherwise the script must differ from the
            // one captured earlier.
            return script != null && script.startsWith("lib.pay.onPayCallback(") && !script.equals(before);
        });
        return webView.getLastEvaluatedJavascript();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth first; the first WebView found wins, and a view that is not a ViewGroup ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 20 ms real sleep and 20 ms app clock, about 20 s of wall time, then
        // the condition is asserted once more so a timeout fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }
}
