/*
 * Opens the default web page screen on a notice list URL and takes the object it registered as the
 * JavaScript interface "umeng". The test calls that object's event method directly with a JSON
 * payload and checks the events MobclickAgent records against the session's user data.
 */
package cn.talrolor.lib.umeng;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.talrolor.lib.umeng.jsinterface.UMengJSInterface;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page counts an event through its "umeng" bridge: one Umeng event per entry of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class UMengJobsTest {

    @Test
    public void eachEntryOfAPageEventIsRecordedWithTheUser() {
        UserSession.setAuthToken("t1");
        // With a blank user name, the recorded name is the fixed unverified-user label asserted
        // below, while tel carries the stored phone.
        UserSession.setUserName("");
        UserSession.setUserPhone("13800000000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultWebViewActivity.class)
                .putExtra("url", DomainManager.getH5Url("/notice/list"));
        DefaultWebViewActivity page = Robolectric.buildActivity(DefaultWebViewActivity.class, intent).setup().get();
        // The WebView's shadow returns the object registered under this name, so the bridge is
        // called without running any script.
        UMengJSInterface umeng = (UMengJSInterface) Shadows.shadowOf(findWebView(page.getWindow().getDecorView()))
                .getJavascriptInterface("umeng");
        // Baseline, because the recorded event list also holds events from before this test.
        int before = MobclickAgent.getEvents().size();

        // Two list entries yield two events with the same id. Each event carries its own key and
        // value plus name and tel; the second event has no "type", so entries are not merged.
        umeng.event("{\"id\":\"btn_notice\",\"list\":[{\"key\":\"type\",\"value\":\"bid\"},{\"key\":\"area\",\"value\":\"north\"}]}");
        // Runs anything the bridge posted to the main looper before the events are read.
        ShadowLooper.idleMainLooper();

        List<MobclickAgent.Event> events = MobclickAgent.getEvents().subList(before, MobclickAgent.getEvents().size());
        assertEquals(2, events.size());
        Map<String, String> first = new HashMap<>();
        first.put("type", "bid");
        first.put("name", "未实名用户");
        first.put("tel", "13800000000");
        assertEquals("btn_notice", events.get(0).id);
        assertEquals(first, events.get(0).attributes);
        assertEquals("north", events.get(1).attributes.get("area"));
        assertEquals(null, events.get(1).attributes.get("type"));
    }

    /**
     * Depth-first search of the view tree; it returns the first WebView found, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
