/*
 * Hosts the three bottom tabs in one container. Each page is a fragment added once and then only
 * shown or hidden. The static currentTabType is set by other classes, such as the push receiver,
 * before they start this activity. onCreate and onNewIntent then open that tab, unless the
 * intent's "type" extra is "home". selectTab is the single switching path: it hides the other
 * pages, recolours the tabs and, for user actions, refreshes the shown page. The message tab shows
 * whichever of its three sub-pages msgFragment holds. The static isNet follows connectivity while
 * the activity is resumed, and unread counts reach the badge over EventBus.
 */
package com.gardevik.appproduct.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.valvofen.lib.pdf.receiver.NetStatusReceiver;

import com.gardevik.appproduct.frament.BaseFragment;
import com.gardevik.appproduct.frament.H5MessageFrament;
import com.gardevik.appproduct.frament.MessageFrament;
import com.gardevik.appproduct.frament.MessageItemFrament;
import com.gardevik.appproduct.frament.MineFrament;
import com.gardevik.appproduct.frament.SbhHomeFrament;
import com.gardevik.appproduct.model.TabClickEvent;
import com.gardevik.appproduct.model.TabType;
import com.gardevik.appproduct.msg.MessageEvent;
import com.gardevik.appproduct.msg.MessageManager;
import com.gardevik.xzhyz.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页: 首页、消息、我的三个标签; 消息标签下分消息汇总、通知(H5)、小秘书三页
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 当前标签; 去登录前由各页设置, 登录完成回到首页时选中它
     */
    public static TabType currentTabType = TabType.HOME;
    /**
     * 网络是否可用
     */
    public static boolean isNet = true;

    /**
     * Created once in onCreate; selectTab and refresh compare pages by reference to these fields.
     */
    private SbhHomeFrament homeFragment;
    private MessageFrament messageFragment;
    private H5MessageFrament noticeFragment;
    private MessageItemFrament secretaryFragment;
    private MineFrament mineFragment;
    /**
     * 消息标签当前显示的页
     */
    private Fragment msgFragment;
    private TextView homeTab, msgTab, meTab, msgBadge;
    /**
     * Index order is summary, notice, secretary, matching the recolouring in selectTab.
     */
    private TextView[] msgTabs;
    private View msgTabBar;
    private NetStatusReceiver netStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        homeTab = findViewById(R.id.home_tab_home);
        msgTab = findViewById(R.id.home_tab_msg_tv);
        meTab = findViewById(R.id.home_tab_me);
        msgBadge = findViewById(R.id.home_tab_msg_badge);
        msgTabBar = findViewById(R.id.home_msg_tabs);
        msgTabs = new TextView[]{findViewById(R.id.home_msg_tab_summary), findViewById(R.id.home_msg_tab_notice),
                findViewById(R.id.home_msg_tab_secretary)};
        homeTab.setOnClickListener(this);
        findViewById(R.id.home_tab_msg).setOnClickListener(this);
        meTab.setOnClickListener(this);
        for (TextView tab : msgTabs) {
            tab.setOnClickListener(this);
        }

        homeFragment = new SbhHomeFrament();
        messageFragment = new MessageFrament();
        noticeFragment = new H5MessageFrament();
        secretaryFragment = new MessageItemFrament();
        mineFragment = new MineFrament();
        msgFragment = messageFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Tabs restored from a saved state are removed, so only the five added below remain.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                transaction.remove(fragment);
            }
        }
        for (Fragment fragment : new Fragment[]{homeFragment, messageFragment, noticeFragment, secretaryFragment, mineFragment}) {
            // Every page starts hidden, so a switch later needs only show and hide calls.
            transaction.add(R.id.home_container, fragment).hide(fragment);
        }
        // Committed synchronously so that getFragments() in the selectTab call just below already
        // lists the five pages.
        transaction.commitNow();
        // Registered for the activity's whole life and unregistered in onDestroy, so the badge
        // keeps updating while other tabs are shown.
        EventBus.getDefault().register(this);
        // The first display passes false, so no page is refreshed on creation.
        selectTab("home".equals(getIntent().getStringExtra("type")) ? TabType.HOME : currentTabType, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        selectTab("home".equals(intent.getStringExtra("type")) ? TabType.HOME : currentTabType, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read the current state first, since the receiver only reports changes.
        isNet = NetStatusReceiver.isAvailable(this);
        // A fresh receiver is registered in each onResume and unregistered in onPause, keeping the
        // two calls paired.
        netStatusReceiver = new NetStatusReceiver();
        netStatusReceiver.setNetStateListener(new NetStatusReceiver.NetStateListener() {
            @Override
            public void onNetStatusChanged(boolean isConnected) {
                isNet = isConnected;
            }
        });
        registerReceiver(netStatusReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(netStatusReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.home_tab_home) {
            // Tapping Home while it is already shown scrolls it to the top instead of switching.
            if (currentTabType == TabType.HOME) {
                homeFragment.scrollToTop();
            } else {
                selectTab(TabType.HOME, true);
            }
        } else if (id == R.id.home_tab_msg) {
            selectTab(TabType.MSG, true);
        } else if (id == R.id.home_tab_me) {
            selectTab(TabType.ME, true);
        } else {
            // Any other clicked id is a message sub-tab; an id that matches neither notice nor
            // secretary falls back to the summary page.
            msgFragment = id == R.id.home_msg_tab_notice ? noticeFragment
                    : id == R.id.home_msg_tab_secretary ? secretaryFragment : messageFragment;
            selectTab(TabType.MSG, true);
        }
    }

    /**
     * 显示标签对应的页; byUser 为用户点选(或回到首页), 此时刷新该页
     */
    private void selectTab(TabType type, boolean byUser) {
        // The marquee is stopped only when leaving the home tab.
        if (currentTabType == TabType.HOME && type != TabType.HOME) {
            homeFragment.stopMarquee(false);
        }
        currentTabType = type;
        // The message tab shows the sub-page last chosen in onClick, which is the summary page at
        // first.
        Fragment shown = type == TabType.HOME ? homeFragment : type == TabType.ME ? mineFragment : msgFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hides every attached fragment except the chosen one, including any not created here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment == shown) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        // Allowing state loss lets the switch go through even after state is saved, for example
        // from onNewIntent. onCreate rebuilds the pages anyway.
        transaction.commitNowAllowingStateLoss();
        int selected = getResources().getColor(R.color.app_primary), normal = getResources().getColor(R.color.app_tab_normal);
        homeTab.setTextColor(type == TabType.HOME ? selected : normal);
        msgTab.setTextColor(type == TabType.MSG ? selected : normal);
        meTab.setTextColor(type == TabType.ME ? selected : normal);
        msgTabBar.setVisibility(type == TabType.MSG ? View.VISIBLE : View.GONE);
        // Sub-tab colours are set even when the message tab is hidden, so they are correct when it
        // returns.
        msgTabs[0].setTextColor(msgFragment == messageFragment ? selected : normal);
        msgTabs[1].setTextColor(msgFragment == noticeFragment ? selected : normal);
        msgTabs[2].setTextColor(msgFragment == secretaryFragment ? selected : normal);
        // Only user-driven switches refresh; the first display in onCreate does not.
        if (byUser) {
            refresh(shown);
        }
    }

    private void refresh(Fragment shown) {
        // Logged in means a non-empty auth token.
        boolean login = !StringUtils2.isEmpty(UserSession.getAuthToken());
        if (shown == homeFragment) {
            homeFragment.refresh(false);
        } else if (shown == mineFragment) {
            mineFragment.refresh();
        } else if (shown == noticeFragment) {
            noticeFragment.refresh();
            // 通知页是H5页面, 把点击告诉页面
            Fragment web = noticeFragment.getChildFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
            // The web page is found by the WebViewFragment simple-name tag. If it does not exist
            // yet, no TabClickEvent is posted. The event carries the web view's creation time as
            // its id.
            if (web != null) {
                EventBus.getDefault().post(new TabClickEvent(((WebViewFragment) web).getCreateTime(), TabType.MSG));
            }
        } else if (shown == secretaryFragment) {
            // The secretary page refreshes only for a logged-in user.
            if (login) {
                secretaryFragment.refreshMessages();
            }
        } else {
            messageFragment.refresh();
            // When logged in, requests the unread summary with source "1"; the reply comes back as
            // a MessageEvent to onReceiveMessageEvent.
            if (login) {
                MessageManager.getInstance().requestUnReadMsgCount("1");
            }
        }
    }

    /**
     * 消息标签的未读角标
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageEvent(MessageEvent event) {
        // Hidden when the count is 0 or the user is logged out. A count of 150 shows "99+", while
        // 5 shows "5". The text is updated even while the badge is hidden.
        boolean show = event.getCount() > 0 && !StringUtils2.isEmpty(UserSession.getAuthToken());
        msgBadge.setText(event.getCount() > 99 ? "99+" : String.valueOf(event.getCount()));
        msgBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
