package cn.talrolor.lib.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    @Test
    public void explore() {
        String url = DomainManager.getH5Url("/notice/list");
        WebViewRegistry.getLauncher().open(RuntimeEnvironment.getApplication(), url);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        System.out.println("INTENT " + intent + " " + intent.getExtras());
        DefaultWebViewActivity activity = Robolectric.buildActivity(DefaultWebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("URL " + activity.getCurrentUrl());
    }
}
