/*
 * Robolectric tests of the H5 page container, driven the way the app drives it. open() asks the
 * registry's launcher to open a URL, takes the Intent that was started, checks which screen class
 * it targets, builds that activity from it and drains the main looper. The static helpers walk
 * from an activity to its WebViewFragment, to the platform WebView inside the BaseWebView wrapper,
 * to the bridge objects registered on it by name, and to its navigation bar. Tests call bridge
 * methods directly, then check views, the last script the WebView evaluated, UserSession fields,
 * started Intents and cookies.
 */
package cn.talrolor.lib.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.R;
import cn.talrolor.lib.webview.core.WebViewNode;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.activity.LandScapeActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.core.jsinterface.auth.AuthJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.event.EventJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.loading.LoadingJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.navbar.NavbarBackButtonJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.navbar.NavbarJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.navbar.NavbarRightButtonJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.navbar.NavbarTitleJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.page.PageJSInterface;
import cn.talrolor.lib.webview.core.jsinterface.toast.ToastJSInterface;
import cn.talrolor.lib.webview.core.model.LoginCompleteEvent;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The H5 container after the app's start: WebViewNode filled the registry, the launcher opens the page screens, and
 * the page's JS bridges are called by their names on the WebView as a page would call them (Robolectric runs no JS).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyStack() {
        // The stack is a singleton that lives outside any one activity, so it is cleared to keep
        // screens from an earlier test out of the open pages a test relies on.
        ActivityStack.getInstance().finishAll();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, String url) {
        WebViewRegistry.getLauncher().open(app, url);
        // Under Robolectric the launcher only records the start request; this pops that Intent so
        // the screen can be built from it here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Work posted while the screen is created, such as the first load and the
        // lib.page.onStart() script, runs only once the looper is idled.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static WebViewFragment fragment(Activity activity) {
        return (WebViewFragment) ((AbstractWebViewActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.lib_webview_component_activity_fragment_container);
    }

    private static android.webkit.WebView webView(Activity activity) {
        // The container's first child is the BaseWebView wrapper; getView() unwraps it to the
        // android.webkit.WebView, whose shadow records loads, scripts and bridges.
        return (android.webkit.WebView) ((BaseWebView) fragment(activity).getContainer().getChildAt(0)).getView();
    }

    @SuppressWarnings("unchecked")
    private static <T> T bridge(Activity activity, String name) {
        // ShadowWebView keeps each object passed to addJavascriptInterface under its name, so this
        // returns the same instance a page script would call.
        return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    private static NavigationBar navigationBar(Activity activity) {
        // Relies on the bar being the fragment's first navigation item.
        return (NavigationBar) fragment(activity).getNavigationItems().get(0);
    }

    @Test
    public void theLauncherShowsThePageScreenWithItsTitleBarAndEveryRegisteredBridge() {
        String url = DomainManager.getH5Url("/notice/list?type=notice");
        DefaultWebViewActivity activity = open(DefaultWebViewActivity.class, url).get();

        // The launcher copies the query parameter type=notice into the Intent extra "type".
        assertEquals("notice", activity.getIntent().getStringExtra("type"));
        assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(url, activity.getCurrentUrl());
        assertEquals(View.VISIBLE, navigationBar(activity).getView().getVisibility());
        // Each registered name must have a bridge of exactly the registered class, not a subclass.
        for (Map.Entry<String, Class<?>> entry : WebViewRegistry.getJsInterfaces().entrySet()) {
            Object bridge = bridge(activity, entry.getKey());
            assertNotNull(entry.getKey(), bridge);
            assertEquals(entry.getValue(), bridge.getClass());
        }
        // The registry may hold more names, but all thirteen of these must be present.
        assertTrue(WebViewRegistry.getJsInterfaces().keySet().containsAll(java.util.Arrays.asList("navbar", "navbar_title",
                "navbar_back_button", "navbar_right_button", "page", "appStatusbar", "appSystem", "eventBus", "toast",
                "auth", "appVideoPlayer", "appDebug", "appLoading")));
    }

    @Test
    public void aHorizontalUrlOpensTheLandscapeScreenAndTheLoginUrlClearsTheSession() throws Exception {
        // This address must make the launcher pick LandScapeActivity, or open() fails its class
        // check.
        LandScapeActivity landscape = open(LandScapeActivity.class, DomainManager.getH5Url("/bid/horizontal/chart")).get();
        // the manifest holds the screen in landscape (Robolectric reports it through the package manager only)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                app.getPackageManager().getActivityInfo(landscape.getComponentName(), 0).screenOrientation);

        // A signed-in session that opening the login page must wipe.
        UserSession.setAuthToken("token-1");
        UserSession.setUserId("user-1");
        UserSession.setLogin("login");
        DefaultWebViewActivity login = open(DefaultWebViewActivity.class, DomainManager.getH5LoginUrl()).get();
        // The login page is marked by both extras set to "login", and all three session fields are
        // reset to empty strings rather than null.
        assertEquals("login", login.getIntent().getStringExtra("type"));
        assertEquals("login", login.getIntent().getStringExtra("id"));
        assertEquals("", UserSession.getAuthToken());
        assertEquals("", UserSession.getUserId());
        assertEquals("", UserSession.getLogin());
    }

    @Test
    public void aPageWhoseAddressOnlyMentionsLoginKeepsTheSession() {
        UserSession.setAuthToken("token-4");
        // Here "login" appears only as a query value, which must neither mark the page as the
        // login page nor clear the token.
        DefaultWebViewActivity page = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/notice/list?keyword=login")).get();
        assertNull(page.getIntent().getStringExtra("type"));
        assertEquals("token-4", UserSession.getAuthToken());
    }

    @Test
    public void theTitleBarTakesTheTextAndColoursThePageSets() {
        DefaultWebViewActivity activity = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/notice/list")).get();
        NavbarTitleJSInterface title = bridge(activity, "navbar_title");
        NavbarJSInterface navbar = bridge(activity, "navbar");
        NavbarRightButtonJSInterface right = bridge(activity, "navbar_right_button");
        // The bridge setters post their work to the main thread, so nothing shows on the bar until
        // the looper is idled below.
        title.setText("公告");
        title.setFontColor("#FF0000");
        navbar.setBackgroundColor("#1E73FF");
        right.setText("筛选");
        ((NavbarBackButtonJSInterface) bridge(activity, "navbar_back_button")).setText("返回");
        ShadowLooper.idleMainLooper();

        NavigationBar bar = navigationBar(activity);
        TextView titleView = (TextView) bar.getTitleView().getView();
        assertEquals("公告", titleView.getText().toString());
        // "#FF0000" parses to the same value as Color.RED.
        assertEquals(Color.RED, titleView.getCurrentTextColor());
        assertEquals(Color.parseColor("#1E73FF"), ((ColorDrawable) bar.getView().getBackground()).getColor());
        assertEquals("筛选", bar.getRightButton().getTextString());
        assertEquals("返回", bar.getBackButton().getTextString());

        // the right button tells the page of a tap; the back button closes the page
        bar.getRightButton().getView().performClick();
        // A tap on the right button is handed to the page as this script instead of being handled
        // natively.
        assertEquals("lib.navbar_right_button.onClick();", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        bar.getBackButton().getView().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toastAndLoadingShowWhatThePageAsks() {
        DefaultWebViewActivity activity = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/notice/list")).get();
        ((ToastJSInterface) bridge(activity, "toast")).show("已保存");
        // The toast is posted, so the looper must run before its text can be read.
        ShadowLooper.idleMainLooper();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        View loading = activity.findViewById(R.id.lib_webview_component_fragment_loading);
        ((LoadingJSInterface) bridge(activity, "appLoading")).show();
        // Unlike the toast, show() and hide() change the view at once, without idling the looper.
        assertEquals(View.VISIBLE, loading.getVisibility());
        ((LoadingJSInterface) bridge(activity, "appLoading")).hide();
        // hide() uses INVISIBLE, not GONE, so the loading view keeps its space in the layout.
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    @Test
    public void newPageOpensAPageAndPopClosesIt() {
        DefaultWebViewActivity first = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/home")).get();
        String next = DomainManager.getH5Url("/notice/detail?id=7");
        ((PageJSInterface) bridge(first, "page")).newPage(next);
        ShadowLooper.idleMainLooper();
        // the page is told of the new page before it opens (PageJSMethod)
        assertTrue(shadowOf(webView(first)).getLastEvaluatedJavascript().startsWith("lib.page.onNewPage("));
        // newPage starts a screen carrying the address in the "url" extra; that screen is built
        // from the Intent directly because it did not come through open().
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(next, intent.getStringExtra("url"));
        DefaultWebViewActivity second = Robolectric.buildActivity(DefaultWebViewActivity.class, intent).setup().get();

        ((PageJSInterface) bridge(second, "page")).pop(false);
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
    }

    @Test
    public void scriptsSentByTheControllerReachTheWebViewOfEveryOpenPage() {
        DefaultWebViewActivity first = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/home")).get();
        // Opening a page ends with this script, and notifyPageWillAppear then sends its own, each
        // becoming the last evaluated script.
        assertEquals("lib.page.onStart();", shadowOf(webView(first)).getLastEvaluatedJavascript());
        fragment(first).notifyPageWillAppear();
        assertEquals("lib.page.onPageWillAppear();", shadowOf(webView(first)).getLastEvaluatedJavascript());

        DefaultWebViewActivity second = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/mine")).get();
        ((EventJSInterface) bridge(second, "eventBus")).post("refresh", "{\"id\":7}");
        ShadowLooper.idleMainLooper();
        // The payload is passed as a JS string literal, so {"id":7} arrives as "{\"id\":7}" with
        // its quotes escaped.
        String expected = "lib.eventBus.onEventCallback(\"refresh\", \"{\\\"id\\\":7}\");";
        assertEquals(expected, shadowOf(webView(first)).getLastEvaluatedJavascript());
        assertEquals(expected, shadowOf(webView(second)).getLastEvaluatedJavascript());
    }

    public static class LoginListener {
        int logins;

        @Subscribe
        public void onLogin(LoginCompleteEvent event) {
            logins++;
        }
    }

    @Test
    public void theLoginPageHandsBackTheTokenAndTellsTheApp() {
        DefaultWebViewActivity login = open(DefaultWebViewActivity.class, DomainManager.getH5LoginUrl()).get();
        LoginListener listener = new LoginListener();
        // The listener is unregistered right after the call, so a count of 1 shows the event was
        // delivered while loginComplete ran.
        EventBus.getDefault().register(listener);
        AuthJSInterface auth = bridge(login, "auth");
        // The JSON reply carries the token and the user id; the token is read back through the
        // bridge and the user id through UserSession.
        auth.loginComplete("{\"token\":\"token-2\",\"userId\":\"user-2\"}");
        EventBus.getDefault().unregister(listener);
        assertEquals("token-2", auth.getToken());
        assertEquals("user-2", UserSession.getUserId());
        assertEquals(1, listener.logins);

        // Text that is not JSON is ignored and leaves the stored token as it was.
        auth.loginComplete("not json");
        assertEquals("token-2", UserSession.getAuthToken());
    }

    /**
     * Builds a main-frame GET request with no headers, no redirect and no gesture, as the WebView
     * reports for loading the page itself.
     */
    private static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    @Test
    public void pageLoadShowsLoadingThenThePageAndAnErrorViewThatReloadsOnTap() {
        DefaultWebViewActivity activity = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/notice/list")).get();
        ShadowWebView web = shadowOf(webView(activity));
        View loading = activity.findViewById(R.id.lib_webview_component_fragment_loading);
        View error = activity.findViewById(R.id.lib_webview_component_fragment_errorview);

        // The client's callbacks are called by hand in the order a failing load produces them.
        web.getWebViewClient().onPageStarted(webView(activity), DomainManager.getH5Url("/notice/list"), null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        web.getWebViewClient().onReceivedError(webView(activity), mainFrame(DomainManager.getH5Url("/notice/list")),
                new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return "net::ERR_NAME_NOT_RESOLVED";
                    }
                });
        assertEquals(View.VISIBLE, error.getVisibility());
        web.getWebViewClient().onPageFinished(webView(activity), DomainManager.getH5Url("/notice/list"));
        // Finishing the load hides the loading view but leaves the error view showing.
        assertEquals(View.INVISIBLE, loading.getVisibility());

        // A tap on the error view reloads once, and the next page start hides the error view with
        // GONE.
        error.performClick();
        assertEquals(1, web.getReloadInvocations());
        web.getWebViewClient().onPageStarted(webView(activity), DomainManager.getH5Url("/notice/list"), null);
        assertEquals(View.GONE, error.getVisibility());
        web.getWebViewClient().onPageFinished(webView(activity), DomainManager.getH5Url("/notice/list"));
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    @Test
    public void backGoesBackInThePageWhileItHasHistoryAndLoginLinksOpenTheLoginScreen() {
        DefaultWebViewActivity activity = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/home")).get();
        ShadowWebView web = shadowOf(webView(activity));
        // With history present, back is consumed by the activity and turned into one goBack
        // instead of closing the screen.
        web.setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());

        UserSession.setAuthToken("token-3");
        // A login address reached from inside the page is intercepted: true means the WebView does
        // not load it, the login screen is started instead and the token is cleared.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(activity),
                DomainManager.getH5Url("/login?from=expired")));
        assertEquals("login", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
        assertEquals("", UserSession.getAuthToken());
        // Any other address returns false and loads in the same WebView.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView(activity), DomainManager.getH5Url("/mine")));
    }

    @Test
    public void setPageOrientationFollowsItsArgumentAndTheRestoredScreenStillHasItsPage() {
        ActivityController<DefaultWebViewActivity> controller = open(DefaultWebViewActivity.class, DomainManager.getH5Url("/chart"));
        PageJSInterface page = bridge(controller.get(), "page");
        // Asking for landscape twice in a row still leaves the screen in landscape.
        page.setPageOrientation(true);
        page.setPageOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        page.setPageOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());

        // recreate() destroys and rebuilds the activity as on a configuration change, and the
        // rebuilt screen must still report the same address.
        controller.recreate();
        assertEquals(DomainManager.getH5Url("/chart"), controller.get().getCurrentUrl());
    }

    @Test
    public void serverCookiesAreWrittenForTheCookieDomain() throws Exception {
        // cookies the app's HTTP client keeps, when the WebView node starts (as the container starts it)
        CookieManager cookies = new CookieManager();
        HttpCookie session = new HttpCookie("SESSION", "s-1");
        session.setPath("/");
        // A cookie stored under the app host, held the way the HTTP client holds its cookies
        // behind the default CookieHandler.
        cookies.getCookieStore().add(new URI("http://" + System.getProperty("app.host") + "/api"), session);
        CookieHandler.setDefault(cookies);
        try {
            // The handler is installed only around onCreate and reset in finally, so later tests
            // start without it.
            new WebViewNode().onCreate(app, app.getPackageName(), true);
        } finally {
            CookieHandler.setDefault(null);
        }
        open(DefaultWebViewActivity.class, DomainManager.getH5Url("/home"));
        // The cookie must appear in the WebView cookie store under the cookie domain, and the null
        // for an unrelated host shows it is not written anywhere else.
        String written = android.webkit.CookieManager.getInstance().getCookie("http://" + DomainManager.getCookieDomain());
        assertNotNull(written);
        assertTrue(written, written.contains("SESSION=s-1"));
        assertNull(android.webkit.CookieManager.getInstance().getCookie("http://other.example"));
    }
}
