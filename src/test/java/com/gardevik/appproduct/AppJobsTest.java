/*
 * Exercises the app's native screens under Robolectric against the portal server, whose handler
 * data in AppHandlers tests seed and inspect directly: users, apps, home lists, messages and
 * sections. freshState resets that data and UserSession before each test. login asks AppHandlers
 * for a token, and start follows the launcher from splash to home, while later screens are built
 * from captured intents. run and until advance the app clock in 100 ms steps while sleeping real
 * time, so server threads can answer. tap spaces clicks apart, and the test records
 * GotoMainPageEvent on EventBus between freshState and unregister.
 */
package com.gardevik.appproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gardevik.appproduct.activity.ApplicationManagerActivity;
import com.gardevik.appproduct.activity.LiveActivity;
import com.gardevik.appproduct.jsinterface.LiveJSInterface;
import com.gardevik.appproduct.jsinterface.VersionJSInterface;
import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.model.GotoMainPageEvent;
import com.gardevik.appproduct.model.TabType;
import com.gardevik.appproduct.splash.NativeSplashActivity;
import com.gardevik.xzhyz.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.DefaultItemTouchHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import portal.AppHandlers;
import portal.PortalServer;

/**
 * The app's own screens after its start: the launcher's splash opens home, whose tabs, the app editor, the
 * forced logout, the live room and the bridges talk to the portal stand-in (AppHandlers).
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Its shadow yields the intents of started activities and the launch intent of the package.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Starts the server once for the class. AppHandlers.reset restores its data before each test.
     */
    @BeforeClass
    public static void portal() throws Exception {
        PortalServer.start();
    }

    @Before
    public void freshState() {
        AppHandlers.reset();
        ActivityStack.getInstance().finishAll();
        // currentTabType is static and outlives a test, so it is set back to the home tab.
        HomeActivity.currentTabType = TabType.HOME;
        // Empty session values make the app start as a guest unless a test calls login.
        UserSession.setAuthToken("");
        UserSession.setUserId("");
        UserSession.setUserInfo("");
        UserSession.setLogin("");
        // Registers only after the reset, so events from earlier work are not recorded for this
        // test.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // Without this, EventBus would keep the instances of earlier tests subscribed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onGotoMainPage(GotoMainPageEvent event) {
        events.add(event);
    }

    /**
     * Runs the app for ms of its time in small steps, while the stand-in answers on its own threads.
     */
    private static void run(long ms) throws InterruptedException {
        // Each step idles 100 ms of app time after 30 ms of real sleep. For example, run(1500) is
        // 15 steps, about 450 ms real and 1500 ms on the app clock, and run(150) still takes two
        // steps.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs the app until the condition holds (at most 10 s of its time), and asserts it. A loaded machine may
     * answer later than that: the app then waits up to 15 s more in real time, its clock held.
     */
    private static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // First phase: up to 100 calls of run(100), so at most 10 s of app time, ending as soon as
        // the condition holds.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            run(100);
        }
        // Second phase: idleMainLooper() only runs tasks already due and does not move the clock,
        // so the app's time stays fixed while server threads catch up.
        for (long end = System.currentTimeMillis() + 15000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /**
     * Runs the app manager until each of its list loads (onCreate's and onResume's both) is answered: an answer
     * sets new adapters and shows the icon grid again, hiding the editing list.
     */
    private static void untilListsAnswered() throws Exception {
        // Each list request logs its path under one tag and each answer logs its data under
        // another. Equal counts for both lists mean every logged request has been answered.
        until(() -> ShadowLog.getLogsForTag("我的应用获取路径").size() == ShadowLog.getLogsForTag("我的功能返回数据").size()
                && ShadowLog.getLogsForTag("更多应用获取路径").size() == ShadowLog.getLogsForTag("更多功能返回数据").size());
    }

    private void login(String userId) {
        // AppHandlers.login binds the token to this device id. A later login with another id (the
        // forced-logout test) makes it stale.
        UserSession.setAuthToken(AppHandlers.login(userId, UserSession.getDeviceId(), "this phone"));
        UserSession.setUserId(userId);
        UserSession.setLogin("login");
    }

    private <T extends Activity> ActivityController<T> next(Class<T> screen) throws InterruptedException {
        // Takes the next started activity's intent and checks its class. After setup it runs 2 s
        // of app time, so the screen's first requests can be answered.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run(2000);
        return controller;
    }

    /**
     * The manifest's launcher (the splash), then the home screen it opens.
     */
    private ActivityController<HomeActivity> start() throws InterruptedException {
        // Takes the launcher from the manifest and checks that it is the splash. 1.5 s of app time
        // lets the splash start home.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NativeSplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(NativeSplashActivity.class, launcher).setup();
        run(1500);
        return next(HomeActivity.class);
    }

    /**
     * Walks depth-first in child order and adds the text of each visible TextView. It skips whole
     * subtrees under a view that is not VISIBLE, so lists compare in layout order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A view of one of home's fragments (their layouts share some ids): 0 home, 1 messages, 2 notices, 3 secretary, 4 me.
     */
    private static String text(HomeActivity home, int fragment, int id) {
        // The fragment index follows getFragments' order. It returns null for a hidden view, so
        // until can wait for a label to disappear.
        View view = home.getSupportFragmentManager().getFragments().get(fragment).getView().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Static, so the spacing between taps also holds across tests.
     */
    private static long lastTap;

    /**
     * Taps as a user does: the app drops a tap within 1200 ms of the one before (BaseFragment.isFastDoubleClick).
     */
    private static void tap(View view) throws InterruptedException {
        // Sleeps until 1300 ms of real time have passed since the previous tap, 100 ms more than
        // the app's 1200 ms window. The next line then records this tap.
        Thread.sleep(Math.max(0, lastTap + 1300 - System.currentTimeMillis()));
        lastTap = System.currentTimeMillis();
        view.performClick();
        // Gives the click's requests 1.5 s of app time to be answered.
        run(1500);
    }

    private static void click(Activity activity, int id) throws InterruptedException {
        tap(activity.findViewById(id));
    }

    @Test
    public void theSplashOpensHomeWithTheGridTheNoticesAndTheTendersOfTheStandIn() throws Exception {
        HomeActivity home = start().get();

        // Exactly one GotoMainPageEvent is expected from the splash-to-home start.
        assertEquals(1, events.size());
        // the first seven apps of the catalogue, then "全部"
        until(() -> Arrays.asList("交易信息", "综合动态", "办事指南", "标讯订阅", "我的项目", "保证金", "我的开标", "全部")
                .equals(texts(home.findViewById(R.id.split_action_bar))));
        ViewFlipper marquee = home.findViewById(R.id.wbcf_customer_tip);
        // The marquee is expected to hold five notices.
        until(() -> marquee.getChildCount() == 5);
        assertEquals("关于系统升级维护的通知", ((TextView) marquee.getChildAt(0)).getText().toString());
        // the latest tenders and awards, one page each
        for (com.alibaba.fastjson.JSONObject tender : AppHandlers.TENDERS) {
            until(() -> texts(home.findViewById(R.id.bottom)).contains(tender.getString("dataTitle")));
        }
        until(() -> texts(home.findViewById(R.id.chronometer)).contains("示例新区供水管网工程施工二标段"));
        // a guest has no openings of today
        assertEquals(View.GONE, home.findViewById(R.id.layout_toolbar_tv_operate2).getVisibility());
        assertEquals(TabType.HOME, HomeActivity.currentTabType);
    }

    @Test
    public void theTabsShowTheUserTheMessagesAndTheOpeningsOfToday() throws Exception {
        login("u1001");
        // Replaces the sections with two for this test: one opening now and one a minute later.
        // The home tab later reports two openings today.
        AppHandlers.SECTIONS.clear();
        AppHandlers.section("B101", "示例一标段", "开标一室", System.currentTimeMillis());
        AppHandlers.section("B102", "示例二标段", "开标二室", System.currentTimeMillis() + 60000);
        HomeActivity home = start().get();
        // The messages tab badge is expected to show three unread.
        until(() -> "3".equals(text(home, R.id.home_tab_msg_badge)));

        click(home, R.id.home_tab_me);
        assertEquals(TabType.ME, HomeActivity.currentTabType);
        until(() -> "示例建设工程有限公司".equals(text(home, 4, R.id.app_mine_name)));
        until(() -> "示".equals(text(home, 4, R.id.app_mian_head_icon_tv)));
        assertTrue(UserSession.getUserInfo().contains("\"realName\":\"张明\""));

        click(home, R.id.home_tab_msg);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_msg_tabs).getVisibility());
        until(() -> "您关注的项目已发布澄清公告".equals(text(home, 1, R.id.layout_toolbar_iv_share)));
        assertEquals("2", text(home, 1, R.id.layout_toolbar_tv_operate));
        assertEquals("李华提交了印章使用申请", text(home, 1, R.id.leftTop));

        // the secretary's list marks its unread messages read at the portal
        click(home, R.id.home_msg_tab_secretary);
        // Fragment index 3 is the secretary list, per text()'s mapping.
        RecyclerView secretary = home.getSupportFragmentManager().getFragments().get(3).getView().findViewById(R.id.search_close_btn);
        until(() -> secretary.getAdapter() != null && secretary.getAdapter().getItemCount() == 3);
        // Every secretary message of u1001 must have status 1, while other types are not checked.
        until(() -> AppHandlers.MESSAGES.get("u1001").stream().allMatch(m -> !"secretary".equals(m.getString("type")) || m.getIntValue("status") == 1));
        click(home, R.id.home_msg_tab_summary);
        // After reading, the summary's count view is hidden, so text() returns null.
        until(() -> text(home, 1, R.id.layout_toolbar_tv_operate) == null);
        // The badge drops from three to one once the secretary messages are read.
        until(() -> "1".equals(text(home, R.id.home_tab_msg_badge)));

        // the notices tab is an H5 page: the tap is handed to it
        click(home, R.id.home_msg_tab_notice);
        // The notices fragment hosts a WebViewFragment as its first child. Its web view's last
        // script shows the tab tap was passed to the page.
        Fragment notices = home.getSupportFragmentManager().getFragments().get(2);
        WebViewFragment web = (WebViewFragment) notices.getChildFragmentManager().getFragments().get(0);
        android.webkit.WebView webView = (android.webkit.WebView) ((BaseWebView) web.getContainer().getChildAt(0)).getView();
        assertEquals("lib.appTab.onMsgTabClickCallback();", shadowOf(webView).getLastEvaluatedJavascript());

        // back home, the user's company has two openings today
        click(home, R.id.home_tab_home);
        assertEquals(View.GONE, home.findViewById(R.id.home_msg_tabs).getVisibility());
        // The text's spacing must match exactly, since equals is used.
        until(() -> "   您今日有  2  个标段开标".equals(text(home, 0, R.id.app_mian_head_icon_tv)));
        // Both opening states are expected in the list, one for each seeded section.
        until(() -> texts(home.findViewById(R.id.today_bid_rv)).containsAll(Arrays.asList("开标中", "待开标")));
    }

    @Test
    public void aReorderedAppListIsSavedAndShownAfterARestart() throws Exception {
        login("u1001");
        HomeActivity home = start().get();
        RecyclerView grid = home.findViewById(R.id.split_action_bar);
        // Position 7 is the eighth grid item, the entry after the seven home apps, which opens the
        // app manager.
        until(() -> grid.findViewHolderForAdapterPosition(7) != null);
        tap(grid.findViewHolderForAdapterPosition(7).itemView);
        ActivityController<ApplicationManagerActivity> manager = next(ApplicationManagerActivity.class);
        ApplicationManagerActivity first = manager.get();
        untilListsAnswered();
        until(() -> texts(first.findViewById(R.id.more_noun_rv)).containsAll(Arrays.asList("交易服务", "竞价大厅", "专家请假")));
        ApplicationManagerActivity apps = first;
        RecyclerView home7 = apps.findViewById(R.id.me_noun_rv);
        // The home list starts full, with seven apps.
        until(() -> home7.getAdapter() != null && home7.getAdapter().getItemCount() == 7);

        click(apps, R.id.app_top_editing_tv);
        // The latest toast is the assertion message, so a failure shows what the app said.
        assertEquals(ShadowToast.getTextOfLatestToast(), "首页应用设置", text(apps, R.id.layout_toolbar_tv_title));
        // the home list is full: a more app is refused
        SwipeRecyclerView more = apps.findViewById(R.id.more_noun_rv);
        until(() -> more.findViewHolderForAdapterPosition(0) != null);
        RecyclerView group = more.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_application_rv);
        until(() -> group.findViewHolderForAdapterPosition(0) != null);
        // Adding the first app of the first more group is refused, because the home list already
        // holds seven.
        tap(group.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("首页最多可添加7个功能", ShadowToast.getTextOfLatestToast());
        // drag the first app behind the second (the library's touch helper calls the move listener), remove the last
        SwipeRecyclerView mine = apps.findViewById(R.id.me_noun_rv);
        // The library keeps its touch helper private. Reflection reaches it so the move listener
        // can be called as a drag would call it.
        Field helper = SwipeRecyclerView.class.getDeclaredField("mItemTouchHelper");
        helper.setAccessible(true);
        until(() -> mine.findViewHolderForAdapterPosition(6) != null);
        ((DefaultItemTouchHelper) helper.get(mine)).getOnItemMoveListener()
                .onItemMove(mine.findViewHolderForAdapterPosition(0), mine.findViewHolderForAdapterPosition(1));
        // After the move, the former second app is first. The wait also needs position 6 bound
        // before tapping it.
        until(() -> texts(mine).indexOf("综合动态") == 0 && mine.findViewHolderForAdapterPosition(6) != null);
        // In edit mode a tap on the seventh app removes it, leaving six to save.
        tap(mine.findViewHolderForAdapterPosition(6).itemView);
        click(apps, R.id.layout_toolbar_tv_editing);
        until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        untilListsAnswered();
        // The first manager is torn down before a second is built without an intent, as after a
        // restart.
        manager.pause().stop().destroy();

        ApplicationManagerActivity again = Robolectric.buildActivity(ApplicationManagerActivity.class).setup().get();
        untilListsAnswered();
        // The removed app is expected back in the more list after reloading.
        until(() -> texts(again.findViewById(R.id.more_noun_rv)).contains("我的开标"));
        RecyclerView saved = again.findViewById(R.id.me_noun_rv);
        until(() -> saved.getAdapter() != null && saved.getAdapter().getItemCount() == 6);
        List<String> order = Arrays.asList("综合动态", "交易信息", "办事指南", "标讯订阅", "我的项目", "保证金");
        // Maps each saved home code to its name through AppHandlers.APPS, which proves the portal
        // stored the new order.
        assertEquals(order, AppHandlers.HOME_APPS.get("u1001").stream()
                .map(code -> AppHandlers.APPS.stream().filter(a -> a.getString("appCode").equals(code)).findFirst().get().getString("appName"))
                .collect(java.util.stream.Collectors.toList()));
        click(again, R.id.app_top_editing_tv);
        until(() -> order.equals(texts(again.findViewById(R.id.me_noun_rv))));
    }

    @Test
    public void anAppOfAGroupTheMoreListLacksLeavesTheHomeList() throws Exception {
        login("u1001");
        // Seeds seven home codes directly, so the list is full without going through the editor.
        AppHandlers.HOME_APPS.put("u1001", new ArrayList<>(Arrays.asList("H0101", "H0102", "H0103", "H0104", "H0105", "H0201", "H0401")));
        ApplicationManagerActivity apps = Robolectric.buildActivity(ApplicationManagerActivity.class).setup().get();
        untilListsAnswered();
        SwipeRecyclerView mine = apps.findViewById(R.id.me_noun_rv);
        until(() -> mine.getAdapter() != null && mine.getAdapter().getItemCount() == 7);
        click(apps, R.id.app_top_editing_tv);
        // the more list holds 信息服务 and 专家服务 only: 电子留痕 brings its group 其他服务 back
        until(() -> mine.findViewHolderForAdapterPosition(6) != null && texts(mine).indexOf("电子留痕") == 6);
        tap(mine.findViewHolderForAdapterPosition(6).itemView);
        // The app leaves the home list, and both its group and the app itself reappear in the more
        // list.
        until(() -> !texts(mine).contains("电子留痕")
                && texts(apps.findViewById(R.id.more_noun_rv)).containsAll(Arrays.asList("其他服务", "电子留痕")));
    }

    @Test
    public void theMeTabShowsAUserWithoutARealName() throws Exception {
        // Without a realName the Me tab's name view is expected to be empty once the phone number
        // arrives.
        AppHandlers.USERS.get("u1002").remove("realName");
        login("u1002");
        HomeActivity home = start().get();

        click(home, R.id.home_tab_me);
        until(() -> "13800001002".equals(UserSession.getUserPhone()));
        assertEquals("", text(home, 4, R.id.app_mine_name));
        // the start's device check is answered here, not in the next test
        until(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("获取regid返回")));
    }

    @Test
    public void aLoginOnAnotherDeviceLogsThisOneOutWithADialog() throws Exception {
        login("u1001");
        ActivityController<HomeActivity> controller = start();

        // A login of the same user with another device id leaves this device's token stale. The
        // pause and resume make home check it again.
        AppHandlers.login("u1001", "device-2", "HUAWEI P40");
        controller.pause().resume();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.login_out_content) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.login_out_content)).getText().toString().contains("在另一台HUAWEI P40登录了示例门户"));
        // The forced logout clears both the token and the user id before the user acts.
        assertEquals("", UserSession.getAuthToken());
        assertEquals("", UserSession.getUserId());

        // "log in again": home (on its home tab) and the H5 login page above it (started last)
        tap(dialog.findViewById(R.id.ok_bt));
        assertFalse(dialog.isShowing());
        assertEquals(DomainManager.getH5LoginUrl(), shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        assertEquals("home", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
    }

    private static Object bridge(Activity page, String name) {
        // Takes the page's first fragment as its WebViewFragment and returns the interface added
        // under the given name.
        WebViewFragment fragment = (WebViewFragment) ((android.support.v4.app.FragmentActivity) page).getSupportFragmentManager().getFragments().get(0);
        return shadowOf((android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView()).getJavascriptInterface(name);
    }

    /**
     * Moves the section's opening (the stand-in's clock runs in real time) 1 s into the given stage.
     */
    private static void atStage(String code, int stage) {
        // passed is 1 plus the seconds of every earlier stage. For example, stage 2 gives 1 +
        // STAGE_SECONDS[0] + STAGE_SECONDS[1], so openTime is set that many seconds before now, 1
        // s into stage 2.
        long passed = 1;
        for (int i = 0; i < stage; i++) {
            passed += AppHandlers.STAGE_SECONDS[i];
        }
        AppHandlers.SECTIONS.get(code).put("openTime", System.currentTimeMillis() - passed * 1000);
    }

    private static List<String> latestDialog() {
        // Returns the visible texts of the latest dialog's whole window.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void theLiveRoomFollowsTheOpeningThroughItsStages() throws Exception {
        login("u1001");
        // The opening is an hour away, so the room starts before any stage.
        AppHandlers.section("B009", "示例九标段", "开标九室", System.currentTimeMillis() + 3600000);
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/bidding"));
        Activity page = next(cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity.class).get();
        // The room path is built from the app.host system property, so the live room addresses the
        // running server.
        String room = "http://" + System.getProperty("app.host") + "/live/B009";
        ((LiveJSInterface) bridge(page, "live")).goLiveRoom("{\"path\":\"" + room + "\",\"title\":\"示例九标段\",\"bidCode\":\"B009\",\"telephone\":\"13800001001\"}");
        run(200);
        Intent intent = shadowOf(app).getNextStartedActivity();
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
        assertEquals("示例九标段", text(live, R.id.layout_toolbar_tv_title));

        // before the opening, and in 开标准备, nothing is announced
        run(1500);
        // Stage 0 is 1 s past the opening. The null check below expects no dialog up to this
        // point.
        atStage("B009", 0);
        run(1500);
        assertNull(ShadowDialog.getLatestDialog());
        atStage("B009", 1);
        until(() -> ShadowDialog.getLatestDialog() != null && latestDialog().contains("主持人开启公布投标人步骤"));
        // 投标人解密: announced, then its countdown with the way to decrypt (the file is uploaded, not decrypted)
        atStage("B009", 2);
        until(() -> latestDialog().contains("主持人开启解密倒计时\n请赶快解密"));
        until(() -> "去解密".equals(text(live, R.id.app_live_drag_do)));
        assertEquals(View.VISIBLE, live.findViewById(R.id.app_live_drag_ll).getVisibility());
        // The countdown shows minutes 09 and two digits of seconds. The text itself is the failure
        // message.
        assertTrue(text(live, R.id.app_live_drag_time), text(live, R.id.app_live_drag_time).matches("09 : [0-5][0-9]"));
        // 唱标 closes the panel; 开启异议 counts the objection time down; 结束异议 closes it
        atStage("B009", 3);
        until(() -> live.findViewById(R.id.app_live_drag_ll).getVisibility() == View.GONE);
        atStage("B009", 4);
        until(() -> live.findViewById(R.id.app_live_yy_drag_ll).getVisibility() == View.VISIBLE);
        until(() -> text(live, R.id.app_live_yy_drag_time).startsWith("04 : "));
        atStage("B009", 5);
        until(() -> live.findViewById(R.id.app_live_yy_drag_ll).getVisibility() == View.GONE);
        // Jumps from stage 5 to stage 7 and waits for the end-of-opening dialog.
        atStage("B009", 7);
        until(() -> latestDialog().contains("本次开标结束"));
    }

    @Test
    public void theVersionAndLiveBridgesAnswerThePage() throws Exception {
        login("u1001");
        start();
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/about"));
        Activity page = next(cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity.class).get();

        VersionJSInterface version = (VersionJSInterface) bridge(page, "version");
        // The bridge reports the app's version string.
        assertEquals("1.0.2", version.getVersion());
        version.showModelDialog();
        run(200);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("当前演示设备不支持该操作，请使用展区演示手机进行体验。"));
        // the expert left every trade: the Me tab says so
        version.outApply();
        // outApply ends with a dialog whose text says the expert left every trade.
        until(() -> latestDialog().contains("您已成功退出所有行业"));

        // the CA center: a unit's user is sent to the unit CA choice, a declining user with a real name to the personal one
        UserSession.setUserInfo("{\"realName\":\"张明\",\"changeJoinUnit\":0}");
        version.selectCaDialog();
        run(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.lib_company_ca_ll).performClick();
        assertEquals(DomainManager.getH5Url("/certificateDeal/select?type=caDealSelect&isUnit=true&from=calist"),
                shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        version.selectCaDialog();
        run(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.lib_personal_ca_ll).performClick();
        assertEquals(DomainManager.getH5Url("/certificateDeal/select?type=caDealSelect&isUnit=false&from=calist"),
                shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        LiveJSInterface live = (LiveJSInterface) bridge(page, "live");
        // A call without a path gets a toast, and no activity is started.
        live.goLiveRoom("{\"title\":\"没有地址\"}");
        run(200);
        assertEquals("参数不合法", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A full parameter set starts LiveActivity, passing bidCode on as bidSectionCode and the
        // path unchanged.
        live.goLiveRoom("{\"path\":\"http://room.example/live/1\",\"title\":\"t\",\"bidCode\":\"B001\",\"telephone\":\"138\"}");
        run(200);
        Intent room = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("B001", room.getStringExtra("bidSectionCode"));
        assertEquals("http://room.example/live/1", room.getStringExtra("path"));
    }

    @Test
    public void aCrashRestartsTheSplashWhileFewerThanThreeCrashesWereCounted() {
        // Holds the default handler the app installed, so crashes can be fed to it directly.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        SecurityManager previous = System.getSecurityManager();
        // the handler ends the process: the test keeps its JVM
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        List<Boolean> restarted = new ArrayList<>();
        try {
            // Four crashes in a row. After each one, an alarm that reopens the splash counts as a
            // restart.
            for (int crash = 1; crash <= 4; crash++) {
                try {
                    handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + crash));
                } catch (SecurityException exit) {
                    // System.exit
                }
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
                restarted.add(alarm != null);
                if (alarm != null) {
                    Intent splash = shadowOf(alarm.operation).getSavedIntent();
                    assertEquals(NativeSplashActivity.class.getName(), splash.getComponent().getClassName());
                    // Cancels the alarm, so the next crash's check sees only a newly scheduled
                    // one.
                    alarms.cancel(alarm.operation);
                }
            }
        } finally {
            // Puts back the earlier security manager even if an assertion failed.
            System.setSecurityManager(previous);
        }
        // MAX_CRASH_COUNT 3: the third crash is not restarted, nor any later one
        assertEquals(Arrays.asList(true, true, false, false), restarted);
    }
}
