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
import cn.valvofen.lib.push.jsinterface.PushJSInterface;
import cn.valvofen.lib.push.model.PushMessage;
import cn.valvofen.lib.push.receiver.PushCallback;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushDelivery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Push after the app's start: PushNode registered with the push service (stand-in) and switched push on. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /** The callback the app's AppNode sets (its receiver class is not in the build yet). */
    private final PushCallback callback = new PushCallback() {
        @Override
        public void onRegisterSuccess(String regId) {
            heard.add("registered " + regId);
        }

        @Override
        public void onRegisterTextView(PushMessage msg) {
            heard.add("arrived " + msg.getContent() + " " + msg.getExtraMap());
        }

        @Override
        public void onReceivePush(PushMessage msg) {
            heard.add("opened " + msg.getContent() + " " + msg.getTopic() + " " + msg.getExtraMap());
        }
    };

    private static MiPushMessage message(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setTopic("notice");
        message.setExtra(Collections.singletonMap("url", "/message/list"));
        return message;
    }

    @Test
    public void aPushMessageReachesThePushCallback() {
        PushManager.getInstance().setReceiver(callback);
        ShadowLooper.idleMainLooper();
        String regId = MiPushClient.getRegId(app);
        assertNotNull(regId);

        assertTrue(PushDelivery.notify(app, message("您有一条新消息")));
        ShadowLooper.idleMainLooper();
        assertTrue(PushDelivery.tap(app, message("您有一条新消息")));
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("registered " + regId, "arrived null {url=/message/list}",
                "opened 您有一条新消息 notice {url=/message/list}"), heard);
    }

    @Test
    public void thePageSwitchesPushOffAndOnAndTheChoiceIsKept() {
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/message/setting"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        DefaultWebViewActivity page = Robolectric.buildActivity(DefaultWebViewActivity.class, intent).setup().get();
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(R.id.lib_webview_component_activity_fragment_container);
        android.webkit.WebView webView = (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
        PushJSInterface push = (PushJSInterface) shadowOf(webView).getJavascriptInterface("appPush");
        PushManager.getInstance().setReceiver(callback);
        ShadowLooper.idleMainLooper();
        heard.clear();

        assertTrue(push.isPushEnabled());
        push.setPushEnabled(false);
        assertFalse(push.isPushEnabled());
        assertFalse(SharedPrefs.getInstance(app).getBoolean("key_push_enable", true));
        assertFalse(PushDelivery.notify(app, message("关闭时")));
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());

        push.setPushEnabled(true);
        assertTrue(PushDelivery.notify(app, message("打开后")));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("arrived null {url=/message/list}"), heard);
    }
}
