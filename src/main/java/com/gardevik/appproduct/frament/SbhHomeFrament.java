/*
 * Builds a home screen from four server-fed sections: an app grid, a today's bid-opening pager, a
 * bid list and a notice marquee, plus a fixed two-page banner and a two-tab pager of new-bid and
 * win lists. initData reads the auth token once and starts the four loads inside one
 * ThreadUtils.execute task, and each HTTP callback fills its own section or hides it. Actions that
 * need a login first store the target H5 URL in pendingUrl and then open the login page; onResume
 * opens that URL once a token exists, then clears it. The scroll listener and selectTab share
 * stickyShown, which controls a sticky copy of the tab strip. EventBus registration in initView is
 * paired with unregistration in onDetach.
 */
package com.gardevik.appproduct.frament;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.permission.PermissionRequester;
import cn.talrolor.lib.permission.PermissionCallbackAdapter;
import cn.talrolor.lib.qrcode.activity.QRCodeScanActivity;
import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.dialog.CaCenterDialog;
import cn.talrolor.lib.util.dialog.HintCenterDialog;
import cn.talrolor.lib.util.dialog.LoginCenterDialog;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.utils.ThreadUtils;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.EnvConfigLoader;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.DialogHelper;
import cn.talrolor.lib.util.utils.ScreenUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.corner.ObservableScrollView;
import cn.talrolor.lib.widget.loading.LoadingView;
import cn.talrolor.lib.widget.recyclerview.page.PageSnapHelper;
import cn.talrolor.lib.widget.recyclerview.page.PagerGridLayoutManager;
import cn.talrolor.lib.widget.recyclerview.page.PagerSettings;
import cn.talrolor.lib.widget.textview.BlodTextview;
import cn.talrolor.lib.widget.viewpage.INAToRightViewPager2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.gardevik.appproduct.activity.ApplicationManagerActivity;
import com.gardevik.appproduct.adapter.BidAdpter;
import com.gardevik.appproduct.adapter.FragmentListPagerAdapter;
import com.gardevik.appproduct.adapter.MineBannerHolder;
import com.gardevik.appproduct.adapter.NounAdpter;
import com.gardevik.appproduct.adapter.TodayBidAdpter;
import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.frament.dealframent.NewListFragment;
import com.gardevik.appproduct.frament.dealframent.WinListFragment;
import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.model.TabType;
import com.gardevik.appproduct.model.bean.AppDataBean;
import com.gardevik.appproduct.model.bean.BidBean;
import com.gardevik.appproduct.model.bean.DealVpBean;
import com.gardevik.appproduct.model.bean.MarqueeBean;
import com.gardevik.appproduct.model.bean.MineBean;
import com.gardevik.appproduct.model.bean.NounApiBean;
import com.gardevik.appproduct.model.bean.OpenBidBean;
import com.gardevik.appproduct.model.bean.UmengBean;
import com.gardevik.appproduct.util.MySlidingTabLayout;
import com.gardevik.appproduct.util.ShowCaDialog;
import com.gongwen.marqueen.SimpleMF;
import com.gongwen.marqueen.SimpleMarqueeView;
import com.gongwen.marqueen.util.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.zhpan.bannerview.BannerViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener so every header entry registered in initView is routed through
 * the single onClick switch on view id.
 */
public class SbhHomeFrament extends BaseFragment implements View.OnClickListener {
    private RelativeLayout topLayout;
    /**
     * Static and public, so other code can reach the trade-info pager without holding the
     * fragment; onDestroyView clears it only while it still points at this fragment's own view, so
     * a pager set by a newer instance is not wiped.
     */
    public static INAToRightViewPager2 viewPager;
    private LinearLayout noticeMoreLayout, dealMoreLayout;
    private ImageView scanImage;
    private TextView setIv;
    private TextView headIconText;
    private TextView playText;
    private SwipeRecyclerView appRecycler;
    private RecyclerView bidRecycler;
    private TextView teamText;
    private SimpleMarqueeView marqueeView;
    private TextView todayBidTitle;
    private LinearLayout bidTodayLayout;
    private RecyclerView todayBidRecycler;
    private LinearLayout pointsLayout;
    private LinearLayout placeholderLayout;


    //广告部分
    private BannerViewPager bannerPager;
    private LinearLayout marqueeLayout;
    private TextView realText, realNameTopText;
    private RelativeLayout sectionLayout;
    private MySlidingTabLayout topTabLayout;
    private MySlidingTabLayout bidTabLayout;
    private RelativeLayout stickyLayout;
    private ObservableScrollView scrollView;

    private List<ImageView> bannerImages = new ArrayList<>();
    /**
     * Dot indicators for the today-bid pager, one per page; showTodayBid rebuilds them and the
     * page listener indexes them by page number, so the list size must equal bidPageCount.
     */
    private List<ImageView> pointImages = new ArrayList<>();

    //跑马灯
    private List<MarqueeBean.DataBeanX.DataBean> marqueeItems = new ArrayList<>();

    //招标
    private List<BidBean.DataBean> bidItems = new ArrayList<>();
    private BidAdpter bidAdapter;

    private TodayBidAdpter todayBidAdapter;

    //应用
    List<AppDataBean> appItems = new ArrayList<>();
    private NounAdpter appAdapter;

    //友盟
    List<UmengBean> umengItems = new ArrayList<>();

    //交易信息
    private FragmentListPagerAdapter tabAdapter;

    /**
     * Snapshot of the auth token taken in initData and again in onResume; an empty value means
     * logged out for the load gates and the app-grid click checks.
     */
    private String userToken;
    /**
     * Becomes true 1.5 s after the first initData; from then on onResume does a full refresh
     * instead of reloading only the today-bid section.
     */
    private boolean loaded = false;
    /**
     * Written by loadTodayOpenBid and read by showAppList to set the badge on the '我的开标' entry;
     * because the two requests may answer in either order, loadTodayOpenBid also patches an
     * already-shown grid directly.
     */
    private boolean hasTodayBid = false;
    /**
     * True while the scroll position is past the trade-info section; selectTab reads it to decide
     * whether a tab switch should scroll the page back to the section.
     */
    private boolean stickyShown = false;
    private boolean needRefresh = true;
    /**
     * Number of two-item pages in the today-bid pager, that is the item count rounded up to pairs;
     * it also sets how many dots are built.
     */
    private int bidPageCount;
    private int currentTab;
    /**
     * Full H5 URL to open after a login; the login dialogs set it just before opening the login
     * page, and onResume consumes it and resets it to empty whether or not it could be used.
     */
    public String pendingUrl = "";

    private BlodTextview loginTextView;
    private LoginCenterDialog loginDialog;


    private LoadingView loadingView;
    private CaCenterDialog caDialog;
    private HintCenterDialog hintDialog;
    Resources resources;
    @Override
    protected int getContentView() {
        return cn.talrolor.lib.util.R.layout.design_layout_tab_icon;
    }

    /**
     * Pairs with the register call in initView, so DealVpBean events stop reaching a fragment that
     * is no longer attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
       EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initView(View view) {
       // Registered here and unregistered in onDetach; EventBus rejects a second register of the
       // same subscriber, so the two must stay paired.
       EventBus.getDefault().register(this);
        loadingView = view.findViewById(cn.talrolor.lib.util.R.id.submenuarrow);
        // Stays visible until the delayed task posted by initData hides it.
        loadingView.setVisibility(View.VISIBLE);
        scrollView = view.findViewById(cn.talrolor.lib.util.R.id.blocking);
        topLayout = view.findViewById(cn.talrolor.lib.umeng.R.id.layout_top);
        loginTextView = view.findViewById(com.gardevik.xzhyz.R.id.noun_go_login_tv);
        scanImage = view.findViewById(com.gardevik.xzhyz.R.id.layout_toolbar_tv_operate);
        // The extra 14 dp top padding on the toolbar area is applied only when the debug status
        // flag is off, the same flag that blocks scanning in onClick.
        if (!EnvConfigLoader.isDebugStatus()) {
            topLayout.setPadding(0, DevicesUtils.dpToPx(AppContextHolder.getContext(), 14.0F), 0, 0);
        }
        bannerPager = view.findViewById(cn.talrolor.lib.util.R.id.transition_layout_save);
        appRecycler = view.findViewById(com.zhpan.bannerview.R.id.split_action_bar);
        bidRecycler = view.findViewById(cn.talrolor.lib.util.R.id.chronometer);
        placeholderLayout=view.findViewById(com.gardevik.xzhyz.R.id.layout_toolbar_iv_img_2);
        marqueeLayout = view.findViewById(com.gardevik.xzhyz.R.id.layout_toolbar_tv_editing);

        setIv=view.findViewById(com.gardevik.xzhyz.R.id.app_mine_setting_ll);
        setIv.setOnClickListener(this);

        headIconText=view.findViewById(com.gardevik.xzhyz.R.id.app_mian_head_icon_tv);
        teamText=view.findViewById(com.gardevik.xzhyz.R.id.app_mine_team_tv);
        teamText.setOnClickListener(this);

        bidTodayLayout=view.findViewById(com.gardevik.xzhyz.R.id.layout_toolbar_tv_operate2);
        todayBidRecycler=view.findViewById(com.gardevik.xzhyz.R.id.today_bid_rv);
        // Snaps the today-bid list to whole pages, matching the paged layout manager that
        // showTodayBid installs when there is more than one item.
        PageSnapHelper pageSnapHelper = new PageSnapHelper();
        pageSnapHelper.attachToRecyclerView(todayBidRecycler);
        todayBidTitle=view.findViewById(com.gardevik.xzhyz.R.id.layout_toolbar_tv_title);

        pointsLayout=view.findViewById(cn.talrolor.lib.umeng.R.id.tv_brightness);

        noticeMoreLayout=view.findViewById(com.gardevik.xzhyz.R.id.app_main_notice_more);
        dealMoreLayout=view.findViewById(com.gardevik.xzhyz.R.id.app_main_deal_more);
        dealMoreLayout.setOnClickListener(this);
        noticeMoreLayout.setOnClickListener(this);
        scanImage.setOnClickListener(this);

        playText=view.findViewById(com.gardevik.xzhyz.R.id.app_mine_play_rv);
        playText.setOnClickListener(this);

        realNameTopText=view.findViewById(com.gardevik.xzhyz.R.id.app_mine_real_name_top_tv);
        realNameTopText.setOnClickListener(this);
        marqueeView=view.findViewById(cn.valvofen.lib.verify.personal.R.id.wbcf_customer_tip);

        // Nested scrolling is turned off on the lists inside the outer scroll view so that the
        // outer ObservableScrollView receives the scroll, and its listener drives the sticky strip
        // and the toolbar background.
        appRecycler.setNestedScrollingEnabled(false);
        bidRecycler.setNestedScrollingEnabled(false);
        todayBidRecycler.setNestedScrollingEnabled(false);

        //交易信息
        sectionLayout =view.findViewById(cn.talrolor.lib.umeng.R.id.battery_time_layout);
        topTabLayout=view.findViewById(com.gardevik.xzhyz.R.id.bgaqrcode_camera_preview);
        viewPager=view.findViewById(cn.talrolor.lib.util.R.id.bottom);
        stickyLayout=view.findViewById(cn.talrolor.lib.util.R.id.beginning);
        bidTabLayout=view.findViewById(com.gardevik.xzhyz.R.id.bid_rv);
        realText = view.findViewById(com.gardevik.xzhyz.R.id.app_mine_real_tv);
        realText.setOnClickListener(this);

        //初始化友盟应用数据
        umengItems.clear();
        umengItems.add(new UmengBean("我的项目","btn_my_project"));
        umengItems.add(new UmengBean("保证金","btn_deposit"));
        umengItems.add(new UmengBean("办事指南","btn_enchiridion"));
        umengItems.add(new UmengBean("今日开标","btn_today_bid_opening"));
        umengItems.add(new UmengBean("交易信息","btn_transaction_information"));
        umengItems.add(new UmengBean("综合动态","btn_comprehensive_news"));
        umengItems.add(new UmengBean("我的开标","btn_my_bid_opening"));

        //初始化广告
        initBanner();
        //初始化滚动监听
        initScrollListener();
        //初始化联动
        initDealTabs();
        // Assigned after initScrollListener; that is enough because the listener reads it only
        // when a scroll event arrives, and any exception there is caught.
        resources = getActivity().getResources();
    }

    /**
     * 初始化最新招中标切换
     */
    private void initDealTabs() {
        List<String> titles = new ArrayList<>();
        titles.add("最新招标");
        titles.add("最新中标");
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new NewListFragment());
        fragments.add(new WinListFragment());
        tabAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(tabAdapter);
        viewPager.setCurrentPosition(0);
        // A limit of 2 keeps both list fragments alive, so switching tabs does not rebuild either
        // list.
        viewPager.setOffscreenPageLimit(2);
        topTabLayout.setViewPager(viewPager);
        bidTabLayout.setViewPager(viewPager);
        topTabLayout.setCurrentTab(0);
        topTabLayout.setTextBold(1);
        bidTabLayout.setTextBold(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Swipes record the index here as well as the strip taps below, so currentTab
                // follows whichever input changed the page.
                currentTab = i;
                Log.d("滑动切换", i + ":");
                selectTab(tabAdapter, i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });
        topTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int i) {
                currentTab = i;
                Log.d("中部切换", i + ":");
                selectTab(tabAdapter, i);
            }
            @Override
            public void onTabReselect(int i) {

            }
        });
        bidTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int i) {
                currentTab = i;
                Log.d("顶部切换", i + ":");
                selectTab(tabAdapter, i);
            }
            @Override
            public void onTabReselect(int i) {

            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDealEvent(DealVpBean s) {
        Logger.info(LogModule.HOME, "交易信息重绘vp [%s]", ":" + JsonUtils.toJsonString(s));
        try {
            // The static pager is null after onDestroyView, so events arriving between views are
            // ignored.
            if (viewPager!=null) {
                viewPager.setCurrentPosition(s.getIndex());
                if (s.getIndex() == 0) {
                    NewListFragment fragment1 = (NewListFragment) tabAdapter.getItem(s.getIndex());
                    viewPager.addPageView(fragment1.getRecyclerView(), s.getIndex());
                } else {
                    WinListFragment fragment2 = (WinListFragment) tabAdapter.getItem(s.getIndex());
                    viewPager.addPageView(fragment2.getRootView(), s.getIndex());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads every section through initData; onResume calls it once the first load has finished.
     */
    public void refresh(boolean refresh) {
        needRefresh = refresh;
        initData();
    }

    @Override
    protected void initData() {
        // Reading the token once here means all four loads in this round see the same login state.
        userToken = UserSession.getAuthToken();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The four loads are started in this fixed order within one task; loadTodayOpenBid
                // runs first so that hasTodayBid may already be set when the app grid is built.
                loadTodayOpenBid();
                loadAppList();
                loadMarquee();
                loadBidList();
            }
        });
        // The loading view is hidden after a fixed 1.5 s whether or not any request has answered,
        // and the same task sets loaded so that later resumes do a full refresh.
        AppContextHolder.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                loadingView.setVisibility(View.GONE);
            }
        }, 1500L);
    }

    @Override
    public void onClick(View v) {
        //防连击
        if (getIsExecute()) return;
        switch (v.getId()) {
            // These two entries start the same flows as the two banner pages: count the click with
            // SourcePage 首页, then run checkLoginAndHandle with type 'ca' or 'stamp'.
            case com.gardevik.xzhyz.R.id.app_main_deal_more:
                HashMap<String, String> caMap = new HashMap<>();
                caMap.put("SourcePage","首页");
                UMengManager.getInstance().addClickTypeSuccessNumber("btn_CA", caMap);
                checkLoginAndHandle("登录后办理移动证书", AppConstant.PATH_CA_DEAL, "ca");
                break;
            case com.gardevik.xzhyz.R.id.app_main_notice_more:
                HashMap<String, String> sealMap = new HashMap<>();
                sealMap.put("SourcePage","首页");
                UMengManager.getInstance().addClickTypeSuccessNumber("btn_seal_making", sealMap);
                checkLoginAndHandle("登录后进行在线制章", AppConstant.PATH_STAMP_DEAL, "stamp");
                break;
            // The entries from here down to the scan case open their H5 pages straight away, with
            // no login or role check.
            case com.gardevik.xzhyz.R.id.app_mine_setting_ll:
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_HOME_NOTICE));
                break;
            case com.gardevik.xzhyz.R.id.app_mine_team_tv:
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_HALL));
                break;
            case com.gardevik.xzhyz.R.id.app_mine_play_rv:
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_BID));
                break;
            case com.gardevik.xzhyz.R.id.app_mine_real_name_top_tv:
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_DEAL));
                break;
            case com.gardevik.xzhyz.R.id.app_mine_real_tv:
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_DEAL));
                break;
            case com.gardevik.xzhyz.R.id.layout_toolbar_tv_operate:
                // When the debug status flag is off, scanning is refused with a hint dialog and
                // the permission request is never made.
                if (!EnvConfigLoader.isDebugStatus()){
                    DialogHelper.getInstance().showDialog("","当前演示设备不支持该操作，请使用展区演示手机进行体验。","0");
                    return;
                }
                UMengManager.getInstance().addClickSuccessNumber("btn_scan");
                // The scan activity starts only if camera permission is granted; a refusal is
                // logged and nothing else happens.
                PermissionRequester.requestCamera(getActivity(), new PermissionCallbackAdapter() {
                    @Override
                    public void onResult(boolean granted) {
                        super.onResult(granted);

                        Logger.info(LogModule.QRCODE_SCAN, "success: [%s]", granted);
                        if (granted) {
                            Intent intent = new Intent(getActivity(), QRCodeScanActivity.class);
                            intent.putExtra("finishClosingPage", true);
                            getActivity().startActivity(intent);
                        }
                    }
                });
                break;
        }
        }
    /**
     * Appends a synthetic '全部' entry, so n loaded apps become n+1 tiles; with an empty list only
     * that entry remains and the grid falls back to a single column. Example: seven apps plus '全部'
     * fill exactly two rows of four.
     */
    private void showAppList(){
        AppDataBean appDataBean = new AppDataBean();
        appDataBean.setAppName("全部");
        appItems.add(appDataBean);
        appRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        if (appItems.size() == 1) {
            appRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        }
        // The badge on '我的开标' follows hasTodayBid as it stands at build time; a later today-bid
        // answer sets it again through the adapter.
        for (int i = 0; i < appItems.size(); i++) {
            if (appItems.get(i).getAppName().equals("我的开标")) {
                appItems.get(i).setMsgShow(hasTodayBid);
            }
        }
        // A new adapter is built on every call, so each reload replaces the grid's contents rather
        // than adding to them.
        appAdapter = new NounAdpter(getActivity(), appItems,appRecycler);
        appRecycler.setAdapter(appAdapter);
        appAdapter.setOnItemClickListener(new NounAdpter.NounItemClickListener() {
            @Override
            public void onItemClick(View view, int position, NounAdpter.NounHolder holder, List<AppDataBean> listData) {
                //防连击
                if (getIsExecute()) return;
                // The '全部' tile has no route of its own, so it is matched by name and opens the
                // native app manager screen.
                if (listData.get(position).getAppName().equals("全部")) {
                    startActivity(new Intent(getActivity(), ApplicationManagerActivity.class));
                } else {
                    // A logged-out user gets the login dialog only when the app is marked
                    // login-only or its code is H0005; any other app opens even without a token.
                    if ((StringUtils2.isEmpty(userToken) && listData.get(position).isLoginSeeApp()) || (StringUtils2.isEmpty(userToken) && listData.get(position).getAppCode().equals("H0005"))) {
                        showLoginDialog(listData.get(position));
                        //标讯订阅点击量统计
                        if(listData.get(position).getAppName().equals("标讯订阅")){
                            UMengManager.getInstance().addNewsSuccessNumber("首页");
                        }
                    } else {
                        // Deposit and my-bid-opening also need a real name, a company name and a
                        // role type other than 1; otherwise showPermissionHint explains which
                        // condition is missing.
                        if (listData.get(position).getAppName().equals("保证金") || listData.get(position).getAppName().equals("我的开标")) {
                            if (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName()) || (getUserRoleType() != null && getUserRoleType() == 1)) {
                                showPermissionHint();
                            } else {
                                UMengManager.getInstance().addClickSuccessNumber(listData.get(position).getAppName().equals("保证金") ? "btn_deposit" : "btn_my_bid_opening");
                                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(listData.get(position).getUiRouteUrl()));
                            }
                        } else {
                            WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(listData.get(position).getUiRouteUrl()));
                            // Matching uses contains, so one app name can report several keys, and
                            // a name such as '我的项目管理' would also report btn_my_project.
                            for (int i = 0; i < umengItems.size(); i++) {
                                if(listData.get(position).getAppName().contains(umengItems.get(i).getApp_name())) {
                                    UMengManager.getInstance().addClickSuccessNumber(umengItems.get(i).getUmeng_type());
                                }
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Shows at most ten items, two per page. Example: five items give 5/2 = 2 pages plus 1 for the
     * odd remainder, so three pages and three dots; one item gives a single 100 dp row and no
     * dots.
     */
    private void showTodayBid(List<OpenBidBean.DataBean.ListBean> itemsOpenBid){
        todayBidTitle.setVisibility(View.VISIBLE);
        bidTodayLayout.setVisibility(View.VISIBLE);
        // subList returns a view of the caller's list; only the first ten items, already sorted by
        // open time, are shown.
        if(itemsOpenBid.size()>10){
            itemsOpenBid=itemsOpenBid.subList(0,10);
        }
        todayBidAdapter = new TodayBidAdpter(getActivity(), itemsOpenBid);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getActivity());
        layoutManager1.setOrientation(RecyclerView.VERTICAL);
        todayBidRecycler.setLayoutManager(layoutManager1);
        // Integer division drops the odd item, and the remainder check below adds its page back,
        // giving a count rounded up to whole pairs.
        bidPageCount=itemsOpenBid.size()/2;
        if(itemsOpenBid.size()%2!=0){
            bidPageCount=bidPageCount+1;
        }
        // With two or more items the list becomes a 210 dp paged grid with dots; a single item
        // gets a 100 dp plain list and no dots.
        if(itemsOpenBid.size()>1) {
            RelativeLayout.LayoutParams todayBidRecyclerLp = (RelativeLayout.LayoutParams) todayBidRecycler.getLayoutParams();
            todayBidRecyclerLp.height = ScreenUtils.dpToPx(210.0F);
            todayBidRecycler.setLayoutParams(todayBidRecyclerLp);
            PagerGridLayoutManager layoutManager = new PagerGridLayoutManager(2, 1, 1);
            todayBidRecycler.setLayoutManager(layoutManager);
            layoutManager.setPageListener(new PagerGridLayoutManager.PageChangeListener() {
                @Override
                public void onPageSelected(int index) {
                    Log.d("滑动页面", index + "::");
                }

                @Override
                public void onPageChanged(int index) {
                    Log.d("开标滑动页面", index + "::" + bidPageCount);
                    // Shadows the field with a fresh lookup from the activity on every page
                    // change.
                    Resources resources = getActivity().getResources();
                    // Marks only the dot at the new index as checked; this relies on pointImages
                    // holding exactly bidPageCount views, which the loop below guarantees.
                    for (int i = 0; i < bidPageCount; i++) {
                        pointImages.get(i).setImageDrawable(i == index ? resources.getDrawable(com.gardevik.xzhyz.R.drawable.app_bid_banner_point_check) : resources.getDrawable(com.gardevik.xzhyz.R.drawable.app_bid_banner_point_no_check));
                        pointImages.get(i).setSelected(i == index);
                    }

                }
            });
            PagerSettings.setPageSpacing(50.0F);
            PagerSettings.setScrollDuration(1000);
            layoutManager.setCanScroll(false);
            // Old dots are removed from both the list and the layout so that a reload does not
            // stack a second set of indicators.
            pointImages.clear();
            pointsLayout.removeAllViews();
            Resources resources = getActivity().getResources();
            for (int i = 0; i < bidPageCount; i++) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageDrawable(i == 0 ? resources.getDrawable(com.gardevik.xzhyz.R.drawable.app_bid_banner_point_check) : resources.getDrawable(com.gardevik.xzhyz.R.drawable.app_bid_banner_point_no_check));
                int padding = ScreenUtils.contextDpToPx(getActivity(), 2.0F);
                imageView.setPadding(padding, padding, padding, padding);
                pointImages.add(imageView);
                pointsLayout.addView(imageView);
            }
        }else{
            RelativeLayout.LayoutParams todayBidRecyclerLp = (RelativeLayout.LayoutParams) todayBidRecycler.getLayoutParams();
            todayBidRecyclerLp.height = ScreenUtils.dpToPx(100.0F);
            todayBidRecycler.setLayoutParams(todayBidRecyclerLp);
        }
            todayBidRecycler.setAdapter(todayBidAdapter);
        // Hides the dots for a single page, including the one-item case where no dots were built.
        if(bidPageCount<=1){
            pointsLayout.setVisibility(View.GONE);
        }else{
            pointsLayout.setVisibility(View.VISIBLE);
        }

    }

    private void showBidList(List<BidBean.DataBean> items) {
        bidItems = items;
        // Made visible on every successful load; loadBidList hides it again when the answer is
        // empty or fails to parse.
        placeholderLayout.setVisibility(View.VISIBLE);
        bidAdapter = new BidAdpter(getActivity(), bidItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        bidRecycler.setLayoutManager(layoutManager);
        bidRecycler.setAdapter(bidAdapter);
    }

    //跑马灯
    private void showMarquee() {
        SimpleMF marqueeFactory = new SimpleMF<>(getActivity());
        // Titles are added in the same order as marqueeItems, so the clicked position mPos indexes
        // straight back into marqueeItems for the dataId.
        List info = new ArrayList();
        for (int i = 0; i < marqueeItems.size(); i++) {
            info.add(marqueeItems.get(i).getDataTitle());
        }
        marqueeFactory.setData(info);
        marqueeView.setMarqueeFactory(marqueeFactory);
            // A single title is not flipped; several flip only while HomeActivity reports the home
            // tab as current, and onPause stops the flipping again.
            if(info.size()==1){
                marqueeView.stopFlipping();
            }else {
                if (HomeActivity.currentTabType != null && HomeActivity.currentTabType == TabType.HOME) {
                        marqueeView.startFlipping();
                }
            }

            marqueeView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClickListener(View mView, Object mData, int mPos) {
                    if (isFastDoubleClick()) {
                        return;
                    }
                    // Builds the detail URL from the clicked notice's dataId plus fixed query
                    // parameters that name the notice category.
                    WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.DETAIL) + "?dataId=" + marqueeItems.get(mPos).getDataId() + "&title=通知公告&dataCode=TZGG&code=1&detailType=1");
                    UMengManager.getInstance().addClickSuccessNumber("btn_homepage_announcement");
                }
            });
    }

    private void loadAppList() {
        String getUrl = DomainManager.getApiUrl(AppConstant.NOUNAPPLIST);
        if(StringUtils2.isEmpty(UserSession.getRegId())) {
            UserSession.getDeviceId();
        }
        String userId = UserSession.getUserId();
        Map params = new HashMap();
        params.put("appType", "0");
        params.put("loginStatus", StringUtils.nullToEmpty(userToken));
        // String concatenation turns a null user id into the text "null" in the request body.
        params.put("regId", ""+userId);
        String body = JsonUtils.toJsonString(params);
        Log.d("我的应用请求路径", getUrl+"::"+body);
        new HttpRequest.HttpRequestBuilder()
                .url(getUrl)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, body))
                .setShowLoading(true)
                .tag("getAppList")
                .setCacheable(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        Log.d("我的应用返回数据", ":::" + response.rawBody+"::"+response.getFieldValue("code"));
                        try {
                            // Only a successful response with parsed data replaces the list; any
                            // other outcome, including an exception, clears it so that the grid
                            // shows only '全部'.
                            if (response.isSuccessful() && response != null) {
                                NounApiBean appDataBean = JsonUtils.parseObject(response.rawBody, NounApiBean.class);
                                if (appDataBean != null && appDataBean.getData() != null) {
                                    appItems.clear();
                                    appItems.addAll(appDataBean.getData());
                                    // Duplicates by app name are removed before trimming, so the
                                    // seven kept entries are seven distinct names.
                                    removeDuplicateApps(appItems);
                                    // Seven apps plus the '全部' tile appended later make eight
                                    // tiles, two full rows of four.
                                    if (appItems.size() > 7) {
                                        appItems = appItems.subList(0, 7);
                                    }
                                    showAppList();
                                    return;
                                }
                            }
                            appItems.clear();
                            showAppList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            appItems.clear();
                            showAppList();
                        }

                    }
                }).build().execute();

    }

    private void loadTodayOpenBid() {
        // The request is made only for a logged-in user with a company name and a role type other
        // than 1; otherwise the section is hidden on the UI thread, because this can run inside
        // the ThreadUtils.execute task.
        if (StringUtils2.isEmpty(userToken) || userToken == null || StringUtils2.isEmpty(getUserCompanyName()) || (getUserRoleType() != null && getUserRoleType() == 1)) {
            hasTodayBid = false;
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    todayBidTitle.setVisibility(View.GONE);
                    bidTodayLayout.setVisibility(View.GONE);
                    pointsLayout.setVisibility(View.GONE);
                }
            });
            return;
        }
        String url=DomainManager.getApiUrl(AppConstant.HOMEOPENBID);
        new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpGet)
                .body(RequestBody.create(ContentType.JSON, ""))
                .tag("getNewsCarousels")
                .setCacheable(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        if (response.isSuccessful()&&response != null) {
                               try {
                                   Log.d("今日开标提醒返回数据", response.rawBody);
                                   OpenBidBean appDataBean = JsonUtils.parseObject(response.rawBody, OpenBidBean.class);
                                   if(appDataBean!=null ) {
                                       // Non-empty data sets the flag and patches the badge on an
                                       // already-built grid, since the app list may have answered
                                       // first.
                                       if (appDataBean.getData() != null && appDataBean.getData().size() != 0) {
                                           hasTodayBid = true;
                                           if (appItems != null && appItems.size() > 0) {
                                               for (int i = 0; i < appItems.size(); i++) {
                                                   if (appItems.get(i).getAppName().equals("我的开标")) {
                                                       appItems.get(i).setMsgShow(true);
                                                       appAdapter.notifyDataSetChanged();
                                                   }
                                               }
                                           }

                                           todayBidTitle.setVisibility(View.VISIBLE);
                                           bidTodayLayout.setVisibility(View.VISIBLE);
                                           pointsLayout.setVisibility(View.VISIBLE);
                                           // The count shown is the number of groups in the data,
                                           // not the number of individual entries.
                                           headIconText.setText("   您今日有  " + appDataBean.getData().size() + "  个标段开标");
                                           List<OpenBidBean.DataBean.ListBean> itemsOpenBid = new ArrayList<>();
                                           // Only the first entry of each non-empty group is
                                           // shown, and entries are then ordered by comparing
                                           // their openbid time strings, which matches time order
                                           // only when every value uses the same fixed-width
                                           // format.
                                           for (int i = 0; i < appDataBean.getData().size(); i++) {
                                               if (appDataBean.getData().get(i).getList().size() > 0) {
                                                   itemsOpenBid.add(appDataBean.getData().get(i).getList().get(0));
                                               }
                                           }
                                           Collections.sort(itemsOpenBid, new Comparator() {

                                               @Override
                                               public int compare(Object o1, Object o2) {
                                                   return compareOpenTime((OpenBidBean.DataBean.ListBean) o1, (OpenBidBean.DataBean.ListBean) o2);
                                               }

                                               public int compareOpenTime(OpenBidBean.DataBean.ListBean job1, OpenBidBean.DataBean.ListBean job2) {
                                                   return job1.getOpenbidTime().compareTo(job2.getOpenbidTime());
                                               }
                                           });
                                           Log.d("获取时间", JsonUtils.toJsonString(itemsOpenBid));
                                           showTodayBid(itemsOpenBid);
                                           return;
                                       }else{
                                           todayBidTitle.setVisibility(View.GONE);
                                           bidTodayLayout.setVisibility(View.GONE);
                                           pointsLayout.setVisibility(View.GONE);
                                       }
                                   }
                               }catch (Exception e){
                                   Log.d("报错","今日开标");
                               }
                        }
                          // Reached after a failed status, a null bean, empty data or an
                          // exception; empty data also hides the section above, while the other
                          // cases leave its visibility as it was.
                          hasTodayBid = false;

                    }
                }).build().execute();
    }

    /**
     * Asks for the home bid list with a GET and an empty JSON body; the map built below is only
     * written to the log.
     */
    private void loadBidList() {
        Map<String, Object> params = new HashMap();
        params.put("dataSearch", "");
        params.put("page", 1);
        params.put("pageSize", 3);
        String bodyparams = JsonUtils.toJsonString(params);
        Log.d("今日开标获取路径", DomainManager.getApiUrl(AppConstant.HOMESBHBID)+"::"+bodyparams);
        new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl(AppConstant.HOMESBHBID))
                .method(HttpMethod.HttpGet)
                .body(RequestBody.create(ContentType.JSON,""))
                .setShowLoading(true)
                .tag("getBid")
                .setCacheable(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // A failed status leaves the placeholder untouched; only a successful
                        // answer that is empty or fails to parse hides it.
                        if (response.isSuccessful()&&response != null) {
                              try {
                                  Log.d("今日开标返回数据", response.rawBody);
                                  BidBean bidBean = JsonUtils.parseObject(response.getBody(), BidBean.class);
                                  if(bidBean!=null&&bidBean.getData()!=null&&bidBean.getData().size()!=0){
                                      showBidList(bidBean.getData());
                                      return;
                                  }
                              }catch (Exception e){
                                e.printStackTrace();
                              }
                            placeholderLayout.setVisibility(View.GONE);
                        }
                    }
                }).build().execute();
    }

    /**
     * Requests the first page of up to five notices with dataCode TZGG, all values sent as
     * strings.
     */
    private void loadMarquee() {
        Map info = new HashMap();
        info.put("dataCode", "TZGG");
        info.put("page", "1");
        info.put("dataSearch", "");
        info.put("pageSize", "5");
        String body = JsonUtils.toJsonString(info);
        new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl(AppConstant.HOMEMARQUEE))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, body))
                .setShowLoading(true)
                .tag("getBulletinBoardPage")
                .setCacheable(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // Any failure leaves marqueeLayout as it was and starts no flipping;
                        // exceptions are swallowed without logging.
                        if (response.isSuccessful()&&response != null) {
                            try {
                                Log.d("跑马灯返回数据", response.rawBody);
                                MarqueeBean bidBean = JsonUtils.parseObject(response.getBody(), MarqueeBean.class);
                                if (bidBean != null && bidBean.getData()!=null&&bidBean.getData().getData() != null&&bidBean.getData().getData().size()>0) {
                                    marqueeItems.clear();
                                    marqueeItems.addAll(bidBean.getData().getData());
                                    if(marqueeItems!=null&&marqueeItems.size()>0) {
                                        marqueeLayout.setVisibility(View.VISIBLE);
                                        showMarquee();
                                        return;
                                    }
                                }

                            } catch (Exception e) {
                        }
                    }
                }
            }).build().execute();
    }


    /**
     * Two fixed pages with no loop and no autoplay; each page's type string chooses the flow, "1"
     * for certificate handling and anything else for seal making.
     */
    private void initBanner() {
        List<MineBean> items = new ArrayList<>();
        items.add(new MineBean("办理证书", com.gardevik.xzhyz.R.drawable.app_sbh_qrcode_icon,"1"));
        items.add(new MineBean("办理印章", com.gardevik.xzhyz.R.drawable.app_sbh_qrcode_icon,"2"));
        // Indicator colours are translucent white for inactive pages and solid white for the
        // current one; sizes come from dimension resources so they scale with density.
        bannerPager.setCanLoop(false).setInterval(3000).setAutoPlay(false).showIndicator(true).setRoundCorner(getResources().getDimensionPixelOffset(cn.talrolor.lib.util.R.dimen.notification_media_narrow_margin))
                .setScrollDuration(1200).setIndicatorStyle(0).setIndicatorSlideMode(0).setIndicatorColor(Color.parseColor("#50FFFFFF"), Color.parseColor("#FFFFFF")).setIndicatorGravity(4).setIndicatorVisibility(0).setIndicatorGap(getResources().getDimensionPixelOffset(com.zhpan.bannerview.R.dimen.dp_4))
                .setIndicatorHeight(getResources().getDimensionPixelOffset(com.zhpan.bannerview.R.dimen.dp_3))
                .setIndicatorMargin(0, 0, 0, getResources().getDimensionPixelOffset(com.zhpan.bannerview.R.dimen.dp_7))
                .setIndicatorWidth(getResources().getDimensionPixelOffset(com.zhpan.bannerview.R.dimen.dp_5),getResources().getDimensionPixelOffset(com.gardevik.xzhyz.R.dimen.mtrl_btn_stroke_size)).setPageStyle(4).setPageMargin(8).setHolderCreator(new com.zhpan.bannerview.holder.HolderCreator() {
                    @Override
                    public com.zhpan.bannerview.holder.ViewHolder createViewHolder() {
                        return new MineBannerHolder(getActivity());
                    }
                }).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        }).setOnPageClickListener(new BannerViewPager.OnPageClickListener() {
            @Override
            public void onPageClick(int position) {

                if (isFastDoubleClick()) {
                    return;
                }
                // Repeats the deal-more and notice-more click paths in onClick, including the
                // statistics call, so banner taps and button taps count the same way.
                if (items.get(position).getType().equals("1")) {
                    HashMap<String, String> caMap = new HashMap<>();
                    caMap.put("SourcePage","首页");
                    UMengManager.getInstance().addClickTypeSuccessNumber("btn_CA", caMap);
                    checkLoginAndHandle("登录后办理移动证书",AppConstant.PATH_CA_DEAL,"ca");
                } else {
                    HashMap<String, String> sealMap = new HashMap<>();
                    sealMap.put("SourcePage","首页");
                    UMengManager.getInstance().addClickTypeSuccessNumber("btn_seal_making", sealMap);
                    checkLoginAndHandle("登录后进行在线制章",AppConstant.PATH_STAMP_DEAL,"stamp");
                }

            }
        }).create(items);

    }

    /**
     * Moves the pager to the tab, and only while the sticky strip is showing scrolls the outer
     * view back to 10 px above the section top, so the list starts just under the strip.
     */
    private void selectTab(FragmentListPagerAdapter tabAdapter, int i) {
        viewPager.setCurrentPosition(i);
        if (stickyShown) {
            scrollToY((int) (sectionLayout.getY() - 10.0F));
        }
    }
    public void scrollToY(int pos) {
        // Posted so the scroll runs after any pending layout, when the section position is
        // current.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, pos);
            }
        });
    }


    private void initScrollListener() {
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                try {
                    Log.d("滑动监听", "onScrollChanged: " + y + "::" + sectionLayout.getHeight() + "::" + topLayout.getHeight() + ":" + sectionLayout.getY());
                    // The sticky strip appears 12 px before the section reaches the top. Example:
                    // with the section at y=800, it shows once y > 788 and hides again at 788 or
                    // less.
                    if (y > (int) sectionLayout.getY() - 12) {
                        stickyLayout.setVisibility(View.VISIBLE);
                        stickyShown = true;
                    } else {
                        stickyLayout.setVisibility(View.GONE);
                        stickyShown = false;
                    }
                    // The toolbar background switches to the white rounded drawable once the
                    // scroll passes the bottom edge of the marquee row.
                    if (y > (int) marqueeLayout.getY() + marqueeLayout.getHeight()) {
                        topLayout.setBackground(resources.getDrawable(com.gardevik.xzhyz.R.drawable.app_white_radius_bg));
                    } else {
                        topLayout.setBackground(resources.getDrawable(com.gardevik.xzhyz.R.drawable.back));
                    }
                }catch (Exception e){
                       e.printStackTrace();
                }
            }
        });
    }

    public void scrollToTop() {
        // Posted for the same reason as scrollToY, so the jump uses the finished layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    public void stopMarquee(boolean show){
        // The null check lets this run before initView has found the marquee view.
        if(marqueeView!=null){
            marqueeView.stopFlipping();
        }
    }

    @Override
    public void onDestroyView() {
        // Compares against this fragment's own view so that only its own pager reference is
        // cleared from the static field.
        if (viewPager != null && getView() != null && viewPager == getView().findViewById(cn.talrolor.lib.util.R.id.bottom)) {
            viewPager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info(LogModule.HOME,"首页离开");
        // Stops flipping whenever the fragment leaves the screen; showMarquee restarts it on the
        // next refresh when the home tab is current.
        stopMarquee(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(LogModule.HOME, "首页返回[%s]",loaded+"::"+marqueeView.isFlipping());
        // Re-read here because the login page opened from a dialog may have stored a token while
        // this fragment was paused.
        userToken = UserSession.getAuthToken();
        // A pending URL is acted on only once a token exists; otherwise the else branch drops it,
        // so a login that was cancelled does not replay later.
        if (!StringUtils2.isEmpty(pendingUrl) && !StringUtils2.isEmpty(userToken)) {
            // Certificate and seal targets go through the same checks as a direct tap, called with
            // an empty message and the path constant instead of the full URL.
            if(pendingUrl.equals(DomainManager.getH5Url(AppConstant.PATH_STAMP_DEAL))){
                handleStampDeal("",AppConstant.PATH_STAMP_DEAL);
                pendingUrl="";
            }else if(pendingUrl.equals(DomainManager.getH5Url(AppConstant.PATH_CA_DEAL))){
                checkSealAndOpen("",AppConstant.PATH_CA_DEAL);
                pendingUrl="";
            }else if(pendingUrl.equals(DomainManager.getH5Url(AppConstant.PATH_HALL))||pendingUrl.equals(DomainManager.getH5Url(AppConstant.PATH_BOND))){
                if (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName()) || (getUserRoleType() != null && getUserRoleType() == 1)) {
                    pendingUrl="";
                    showPermissionHint();
                } else {
                    WebViewRegistry.getLauncher().open(getActivity(), pendingUrl);
                    pendingUrl = "";
                }
            }else{
                WebViewRegistry.getLauncher().open(getActivity(), pendingUrl);
                pendingUrl = "";
            }

        } else {
            pendingUrl = "";
        }
        // Before the first load finishes, only the today-bid section is reloaded, since the login
        // state that gates it may have just changed.
        if (loaded) {
            refresh(false);
        }else{
            loadTodayOpenBid();
        }
    }

    //只有法人用户才能进入今日开标，展开数据不同弹窗
    private void showPermissionHint() {
        // Missing names take priority over role: without a real name or company name the message
        // is the authenticated-user one, and role type 1 gets the bidder-only message.
        String mHintContent="";
        String windowType="";
        HashMap<String, String> map = new HashMap<>();
        if(StringUtils2.isEmpty(getUserRealName())||StringUtils2.isEmpty(getUserCompanyName())){
            mHintContent="该功能目前仅面向已认证的法人用户及其办事员开放";
            windowType="用户类型弹框";
        }else {
            if(getUserRoleType()!=null&&getUserRoleType() == 1){
                mHintContent="该功能目前仅面向投标人开放";
                windowType="业务角色弹框";
            }else{
                mHintContent="该功能目前仅面向已认证的法人用户及其办事员开放";
                windowType="用户类型弹框";
            }

        }
        map.put("WindowType",windowType);
        UMengManager.getInstance().addClickTypeSuccessNumber("page_my_bid_opening_permission_window",map);
        hintDialog=new HintCenterDialog(getActivity(),mHintContent, new HintCenterDialog.HintCenterListener() {
            @Override
            public void onResult(Dialog dialog, boolean isOpen) {
                // A repeated tap within the debounce window leaves the dialog open.
                if (getIsExecute())
                    return;
               hintDialog.cancel();
            }
        });
        hintDialog.show();
    }

    //未登录时弹出登录弹窗
    private void showLoginDialog(AppDataBean item) {
        // The default prompt names the app; the known apps below get their own text and a login
        // statistics call, and '我的开标' also reports the permission window type.
        String loginText="登录后进入"+item.getAppName();
        if(item.getAppName().contains("标讯订阅")){
            UMengManager.getInstance().addLoginSuccessNumber("标讯订阅");
            loginText="登录后查看我的订阅信息";
        }else if(item.getAppName().contains("保证金")){
            UMengManager.getInstance().addLoginSuccessNumber("保证金");
            loginText="登录后查看保证金信息";
        }else if(item.getAppName().contains("竞价大厅")){
            loginText="登录后进入竞价大厅";
            UMengManager.getInstance().addLoginSuccessNumber("竞价大厅");
        }else if(item.getAppName().contains("我的项目")){
            UMengManager.getInstance().addLoginSuccessNumber("我的项目");
            loginText="登录后查看我的项目信息";
        }else if(item.getAppName().contains("我的开标")){
            UMengManager.getInstance().addLoginSuccessNumber("我的开标");
            HashMap<String, String> map = new HashMap<>();
            map.put("WindowType","登录弹框");
            UMengManager.getInstance().addClickTypeSuccessNumber("page_my_bid_opening_permission_window",map);
            loginText="登录后查看我的开标信息";
        }
         loginDialog=new LoginCenterDialog(getActivity(),loginText, new LoginCenterDialog.LoginCenterListener() {
            @Override
            public void onResult(Dialog dialog, boolean isOpen) {
                if (getIsExecute())
                    return;
                // Confirming stores the full target URL for onResume and opens the login page with
                // a bottom slide animation; the dialog is cancelled in both branches.
                if(isOpen){
                    pendingUrl = DomainManager.getH5Url(item.getUiRouteUrl());
                    WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5LoginUrl());
                    getActivity().overridePendingTransition(cn.talrolor.lib.util.R.anim.anim_bottom_in, cn.talrolor.lib.util.R.anim.anim_bottom_out);
                }else{
                    loginDialog.cancel();
                }
                loginDialog.cancel();
            }
        });
        loginDialog.show();
    }

    //判断是否已经登录
    private void checkLoginAndHandle(String msg,String url,String type) {
        // Reads the token fresh from UserSession rather than the userToken field, so a login
        // completed since the last load counts at once.
        if (StringUtils2.isEmpty(UserSession.getAuthToken())) {
            if(type.equals("ca")){
                UMengManager.getInstance().addLoginSuccessNumber("移动证书办理");
            }else{
                UMengManager.getInstance().addLoginSuccessNumber("电子印章制作");
            }
            loginDialog = new LoginCenterDialog(getActivity(), msg, new LoginCenterDialog.LoginCenterListener() {
                @Override
                public void onResult(Dialog dialog, boolean isOpen) {
                    if (getIsExecute())
                        return;
                    if (isOpen) {
                        pendingUrl = DomainManager.getH5Url(url);
                        WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5LoginUrl());
                        getActivity().overridePendingTransition(cn.talrolor.lib.util.R.anim.anim_bottom_in, cn.talrolor.lib.util.R.anim.anim_bottom_out);
                    } else {
                        loginDialog.cancel();
                    }
                    loginDialog.cancel();
                }
            });
            loginDialog.show();
        }else{
            //判断是办理证书还是打开印章
            if(type.equals("stamp")){
                handleStampDeal(msg,url);
            }else {
                checkSealAndOpen(msg,url);
            }
        }
    }

    //判断用户类型
    public void checkSealAndOpen(String msg, String url) {
        // Parses the stored user info as JSON; a parse failure, or any other exception, shows a
        // user-info error toast instead.
        try {
            JSONObject userInfoJson = JSON.parseObject(UserSession.getUserInfo());
            if(userInfoJson!=null){
                Integer subType=userInfoJson.getInteger("subType");
                String companyName=userInfoJson.getString("companyName");
                String realName=userInfoJson.getString("realName");
                Integer changeJoinUnit=userInfoJson.getInteger("changeJoinUnit");
                // subType 1 gets the certificate dialog; every other subType, including null,
                // needs a real name, a company name and the isLegalNameChange flag unset.
                if(subType!=null&&(subType==1)){
                    //个人用户去个人用户弹窗
                    ShowCaDialog.getInstance().showCaCenterDialog("home");
                }else{

                    boolean isLegalNameChange=SharedPrefs.getInstance(getActivity()).getBoolean("isLegalNameChange",false);
                    if(realName!=null&&!StringUtils2.isEmpty(realName)&&companyName!=null&&!StringUtils2.isEmpty(companyName)&&!isLegalNameChange){
                        // Only changeJoinUnit 0 opens the certificate page, with "&isUnit=true"
                        // appended to the path; a null or other value goes to the not-authorised
                        // page with origin=CA.
                        if(changeJoinUnit!=null&&changeJoinUnit==0){
                            WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(url+"&isUnit=true"));
                        }else{
                            //满意度调查非法人不能办理移动证书
                            HashMap<String, String> map = new HashMap<>();
                            map.put("SourcePage","首页-移动证书办理");
                            UMengManager.getInstance().addClickTypeSuccessNumber("page_application_dissatisfaction", map);
                            WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_NO_AUTH+"&origin=CA"));
                        }
                    }else{
                        //满意度调查非法人不能办理移动证书
                        HashMap<String, String> map = new HashMap<>();
                        map.put("SourcePage","首页-移动证书办理");
                        UMengManager.getInstance().addClickTypeSuccessNumber("page_application_dissatisfaction", map);
                        WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_NO_AUTH+"&origin=CA"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(getActivity(), "用户信息出错",false);
        }
    }

    //判断是否个人、法人，还是有印章。
    public void handleStampDeal(String msg, String url) {
        // A null subType makes toString throw, which is caught below and shown as the user-info
        // error toast.
        try {
            JSONObject userInfoJson = JSON.parseObject(UserSession.getUserInfo());
            if(userInfoJson!=null){
                Integer subType=userInfoJson.getInteger("subType");
                String companyName=userInfoJson.getString("companyName");
                String realName=userInfoJson.getString("realName");
                // subType "2" with both names opens the seal page directly; without them it counts
                // the refusal and opens the not-authorised page with origin=SEAL.
                if(!StringUtils2.isEmpty(subType.toString())&&subType.toString().equals("2")){
                    if(realName!=null&&!StringUtils2.isEmpty(realName)&&companyName!=null&&!StringUtils2.isEmpty(companyName)){
                        WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(url));
                    }else{
                        HashMap<String, String> map = new HashMap<>();
                        map.put("SourcePage","首页-制作电子印章");
                        UMengManager.getInstance().addClickTypeSuccessNumber("page_application_dissatisfaction", map);
                        WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_NO_AUTH+"&origin=SEAL"));
                    }

                }else {
                    // For any other subType, both names present shows the seal dialog only when
                    // subType is "1"; a missing name shows the dialog pointing at the personal
                    // info page.
                    if(realName!=null&&!StringUtils2.isEmpty(realName)&&companyName!=null&&!StringUtils2.isEmpty(companyName)){
                        if(!StringUtils2.isEmpty(subType.toString())&&subType.toString().equals("1")){
                            showSealDialog(msg,DomainManager.getH5Url(AppConstant.PATH_STAMP),"1");
                        }

                    }else{
                        showSealDialog(msg,DomainManager.getH5Url(AppConstant.MINEINFO),"0");
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(getActivity(), "用户信息出错",false);
        }
    }

    /**
     * Type "0" explains how to finish real-name checks and offers '去操作'; any other type offers
     * '去查看'; the confirm button opens the given URL and closes the dialog.
     */
    private void showSealDialog(String msg, String url, String type) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout tvGps = (LinearLayout) inflater.inflate(cn.talrolor.lib.util.R.layout.design_menu_item_action_area, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(tvGps);
        final AlertDialog dialog ;
        TextView sureBt = tvGps.findViewById(cn.valvofen.lib.wechat.R.id.ok_bt);
        TextView cancelTv = tvGps.findViewById(cn.valvofen.lib.pay.R.id.pin);
        TextView contentTv = tvGps.findViewById(cn.talrolor.lib.util.R.id.transition_current_scene);

        ((TextView) tvGps.findViewById(cn.talrolor.container.R.id.title)).setVisibility(View.GONE);
        if(type.equals("0")){
            contentTv.setText("电子印章制作服务，暂不支持自然人用户制章。若您是单位办事人员，请在【个人信息管理】页面完成个人实名认证并加入单位，单位管理员将为您分配电子印章使用权限。您可在【我的印章】中查看被授权的印章。");
            cancelTv.setText("关闭");
            sureBt.setText("去操作");
        }else{
            contentTv.setText("电子印章制作服务，暂不支持自然人用户制章。若您是单位办事人员，请联系单位管理员为您分配电子印章使用权限，您可在【我的印章】中查看被授权的印章。");
            cancelTv.setText("关闭");
            sureBt.setText("去查看");
        }
        contentTv.setTextColor(Color.parseColor("#323436"));
        // The window is taken from the shown dialog, and its attributes are adjusted afterwards so
        // the custom size takes effect.
        dialog = builder.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        // A transparent window background lets the inflated layout's own background and corners
        // show.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.getDecorView().setPadding(0, 0, 0, 0);
        int screenWidth = DevicesUtils.getScreenWidth(AppContextHolder.getContext());
        // Width is seven ninths of the screen, with the division done first. Example: 1080 px
        // gives 1080/9 = 120, then 120*7 = 840 px.
        int totalWidth = screenWidth / 9 * 7;
        // 获取对话框当前的参数值
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = totalWidth;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        sureBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewRegistry.getLauncher().open(getActivity(), url);
                dialog.dismiss();
            }
        });


    }


    /**
     * Keeps the first item for each app name and removes later ones in place, returning the same
     * list; walking j down from the end keeps the unvisited indices valid after each removal.
     * Example: [A,B,A,C,B]: i=0 removes index 2, giving [A,B,C,B]; i=1 removes index 3, giving
     * [A,B,C]. A null name throws, and the catch keeps whatever was already removed.
     */
    public static List removeDuplicateApps(List<AppDataBean> list) {
        if(list!=null&&list.size()>0) {
            try {
                for (int i = 0; i < list.size() - 1; i++) {
                    //把集合的最后一个元素跟前面的所有元素遍历比较
                    for (int j = list.size() - 1; j > i; j--) {
                        //如果有相同元素就删除
                        if (list.get(j).getAppName().equals(list.get(i).getAppName())) {
                            list.remove(j);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
