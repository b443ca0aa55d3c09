/*
 * Runs three Robolectric scenarios for push once the application has started. The registration id
 * reported by MiPushClient must equal the one kept in UserSession, and a tapped notification must
 * start HomeActivity and move its static current tab to the message tab. The page bridge
 * registered as appPush switches delivery off and on and persists the choice under
 * key_push_enable. Tests share the static HomeActivity.currentTabType and the stored push flag, so
 * tab checks first reset the tab to HOME, and the restart test restores push in a finally block.
 */
package cn.valvofen.lib.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.R;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.valvofen.lib.push.jsinterface.PushJSInterface;

import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.model.TabType;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushDelivery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * Push after the app's start: PushNode registered with the push service (stand-in) and switched push on; AppNode's
 * receiver keeps the registration id and opens the message tab when a notification is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every call builds an equivalent notification: topic notice and a url extra pointing at the
     * message list. Only the visible content differs between callers.
     */
    private static MiPushMessage message(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setTopic("notice");
        message.setExtra(Collections.singletonMap("url", "/message/list"));
        return message;
    }

    @Test
    public void aPushMessageReachesTheAppsReceiver() {
        // Runs work that startup posted to the main thread before the registration id is read, so
        // the id and the session copy are compared after registration has finished.
        ShadowLooper.idleMainLooper();
        String regId = MiPushClient.getRegId(app);
        assertNotNull(regId);
        assertEquals(regId, UserSession.getRegId());

        assertTrue(PushDelivery.notify(app, message("您有一条新消息")));
        // Starting from HOME makes the MSG assertion below meaningful: it can pass only if
        // handling the tap changed the tab.
        HomeActivity.currentTabType = TabType.HOME;
        assertTrue(PushDelivery.tap(app, message("您有一条新消息")));
        // The activity start and the tab change happen in posted work, so they are checked only
        // after the looper has run it.
        ShadowLooper.idleMainLooper();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TabType.MSG, HomeActivity.currentTabType);
    }

    @Test
    public void thePageSwitchesPushOffAndOnAndTheChoiceIsKept() {
        // Under Robolectric the launcher only records an intent, so the page activity is then
        // built and set up from that recorded intent.
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/message/setting"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        DefaultWebViewActivity page = Robolectric.buildActivity(DefaultWebViewActivity.class, intent).setup().get();
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(R.id.lib_webview_component_activity_fragment_container);
        // The fragment's container holds the BaseWebView at index 0; its getView gives the
        // platform WebView whose shadow keeps the injected JavaScript interfaces.
        android.webkit.WebView webView = (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
        PushJSInterface push = (PushJSInterface) shadowOf(webView).getJavascriptInterface("appPush");
        ShadowLooper.idleMainLooper();

        assertTrue(push.isPushEnabled());
        push.setPushEnabled(false);
        assertFalse(push.isPushEnabled());
        // The preference is read with a default of true, so false here shows the bridge actually
        // wrote the choice.
        assertFalse(SharedPrefs.getInstance(app).getBoolean("key_push_enable", true));
        // With push off, delivery is refused, the opposite of the true result seen while it was
        // on.
        assertFalse(PushDelivery.notify(app, message("关闭时")));

        push.setPushEnabled(true);
        HomeActivity.currentTabType = TabType.HOME;
        // Re-enabling restores the full path: the tap is accepted and, after the looper runs, the
        // tab moves from HOME to MSG.
        assertTrue(PushDelivery.tap(app, message("打开后")));
        ShadowLooper.idleMainLooper();
        assertEquals(TabType.MSG, HomeActivity.currentTabType);
    }

    @Test
    public void pushTurnedOffStaysOffWhenTheAppStartsAgain() {
        // Push is switched off before PushNode's startup runs again. The stored false must survive
        // onCreate instead of being reset to the enabled default.
        PushManager.getInstance().setPushEnabled(false);
        try {
            new PushNode().onCreate(app, app.getPackageName(), true);
            assertFalse(SharedPrefs.getInstance(app).getBoolean("key_push_enable", true));
            assertFalse(PushDelivery.notify(app, message("重启后")));
        } finally {
            // Restores the enabled state so later tests do not inherit a disabled push flag.
            PushManager.getInstance().setPushEnabled(true);
        }
    }
}
