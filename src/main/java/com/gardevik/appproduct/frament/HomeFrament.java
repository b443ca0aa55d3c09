/*
 * Drives the home screen. initView binds widgets and click handlers. initData reads the auth token
 * and starts four asynchronous POST requests for the banner, app grid, notice marquee and deal
 * list from one worker task; each callback fills its own list field and shows or hides its own
 * section. A delayed main-handler task hides the loading view after 1.5 s and sets isShow, which
 * lets onResume refresh on later returns. Tiles and shortcuts that need a login store their target
 * URL in isLoginClick before opening the login page, and onResume opens that URL once a token
 * exists, or shows a role hint instead.
 */
package com.gardevik.appproduct.frament;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.permission.PermissionCallbackAdapter;
import cn.talrolor.lib.permission.PermissionRequester;
import cn.talrolor.lib.qrcode.activity.QRCodeScanActivity;
import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.dialog.HintCenterDialog;
import cn.talrolor.lib.util.dialog.LoginCenterDialog;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.ScreenUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.utils.ThreadUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.banner.BannerAdapter;
import cn.talrolor.lib.widget.banner.BannerWrapperView;
import cn.talrolor.lib.widget.corner.ObservableScrollView;
import cn.talrolor.lib.widget.loading.LoadingView;
import cn.talrolor.lib.widget.recyclerview.page.PageSnapHelper;
import cn.talrolor.lib.widget.textview.BlodTextview;

import com.gardevik.appproduct.activity.ApplicationManagerActivity;
import com.gardevik.appproduct.adapter.BidAdpter;
import com.gardevik.appproduct.adapter.DealAdpter;
import com.gardevik.appproduct.adapter.HomeBannerItem;
import com.gardevik.appproduct.adapter.NounAdpter;
import com.gardevik.appproduct.adapter.TodayBidAdpter;
import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.model.TabType;
import com.gardevik.appproduct.model.bean.AppDataBean;
import com.gardevik.appproduct.model.bean.BannerBean;
import com.gardevik.appproduct.model.bean.DealBean;
import com.gardevik.appproduct.model.bean.MarqueeBean;
import com.gardevik.appproduct.model.bean.NounApiBean;
import com.gardevik.appproduct.model.bean.UmengBean;
import com.gardevik.xzhyz.R;
import com.gongwen.marqueen.SimpleMarqueeView;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *
 * 首页
 *
 */
@Keep
public class HomeFrament extends BaseFragment implements View.OnClickListener {

    private LoadingView lib_webview_component_fragment_loading;
    private RecyclerView deal_rv, bid_rv, today_bid_rv;
    private TextView app_main_bid_more, app_main_deal_more;
    private BidAdpter bidAdapter;
    private DealAdpter dealAdapter;
    private RelativeLayout home_top_rl, app_home_banner_rl;
    private BannerWrapperView mBanner;
    private ImageView mBanner_img, home_qrcode;
    private SimpleMarqueeView simpleMarqueeView;
    private BlodTextview layout_toolbar_tv_title;
    private ObservableScrollView app_home_scroll;
    /**
     * Index into mIndicators of the checked banner dot. pageSelected derives it from the ViewPager
     * position, and setSelectedIndicatorIcons reads it.
     */
    private int dotPosition;//定义小点，第几个点是选中的
    /**
     * Snapshot of the auth token, read again in initData and onResume. Empty means logged out,
     * which sets loginStatus in the app-list request and decides whether tile clicks show the
     * login dialog.
     */
    private String token;

    private NounAdpter nounAdapter;
    private SwipeRecyclerView noun_rv;
    private LinearLayout home_today_bid_is_show_rl, home_bid_is_show_rl, home_deal_is_show_ll, home_notice_ll;
    private TextView app_home_notice_tv, app_mian_today_bid_go_list_tv, app_home_today_bid_num_tv
            , app_main_notice_more, home_today_bid_is_show_top;
    private TodayBidAdpter todayBidAdpter;
    private LinearLayout app_home_business_stamp_ll, app_home_business_ca_ll;
    private int mPageCount;
    private LinearLayout mBanner_indicatorView;
    private LinearLayout mTodayBid_indicatorView;
    /**
     * One dot view per banner entry, rebuilt by initBannerPoint. setSelectedIndicatorIcons indexes
     * it up to bannerList.size(), so it must be rebuilt whenever bannerList changes.
     */
    private List<ImageView> mIndicators = new ArrayList<>();
    private List<ImageView> mBidIndicators = new ArrayList<>();
    //每个界面的数据
    List<BannerBean.DataBean> bannerList = new ArrayList<>();
    /**
     * Marquee items in display order. A marquee click uses the clicked index to pick the dataId
     * from this list, so it must match the titles handed to the marquee factory.
     */
    private List<MarqueeBean.DataBeanX.DataBean> marqueeBeanList = new ArrayList<>();
    /**
     * App tiles for the grid, capped at six by getNounMeData before initMeNoun draws them.
     */
    List<AppDataBean> nounList = new ArrayList<>();
    /**
     * Pairs of a tile display name and an analytics event key. In the generic tile branch, an
     * event fires for every entry whose name is contained in the clicked tile's name.
     */
    List<UmengBean> umengList = new ArrayList<>();
    /**
     * isShow stays false until the first loading timer fires, so onResume skips the refresh while
     * the first load is still running. isHaveBid is copied into the message flag of the "我的开标"
     * tile. isNotice is stored by goRefresh.
     */
    private boolean isShow = false, isHaveBid = false,isNotice=true;
    /**
     * URL to open once the user has logged in. It is set when the login page is opened from a
     * dialog and is consumed or cleared in onResume. Empty means nothing is pending.
     */
    public String isLoginClick = "";
    private LoginCenterDialog loginCenterDialog;
    private HintCenterDialog hintCenterDialog;

    @Override
    protected int getContentView() {
        return R.layout.app_fragment_home;
    }

    @Override
    protected void initView(View view) {
        lib_webview_component_fragment_loading = (LoadingView) view.findViewById(R.id.lib_webview_component_fragment_loading);
        // Stays visible until the 1500 ms timer in initData hides it.
        lib_webview_component_fragment_loading.setVisibility(View.VISIBLE);
        home_top_rl = (RelativeLayout) view.findViewById(R.id.home_top_rl);
        home_top_rl.setOnClickListener(this);
        app_home_banner_rl = (RelativeLayout) view.findViewById(R.id.app_home_banner_rl);
        mBanner = (BannerWrapperView) view.findViewById(R.id.mBanner);
        mBanner_img = (ImageView) view.findViewById(R.id.mBanner_img);
        app_home_scroll = (ObservableScrollView) view.findViewById(R.id.app_home_scroll);
        layout_toolbar_tv_title = (BlodTextview) view.findViewById(R.id.layout_toolbar_tv_title);
        layout_toolbar_tv_title.setOnClickListener(this);
        mBanner_indicatorView = (LinearLayout) view.findViewById(R.id.mBanner_indicatorView);
        noun_rv = (SwipeRecyclerView) view.findViewById(R.id.noun_rv);
        bid_rv = (RecyclerView) view.findViewById(R.id.bid_rv);
        deal_rv = (RecyclerView) view.findViewById(R.id.deal_rv);
        home_qrcode = (ImageView) view.findViewById(R.id.home_qrcode);
        home_bid_is_show_rl = (LinearLayout) view.findViewById(R.id.home_bid_is_show_rl);
        home_notice_ll = (LinearLayout) view.findViewById(R.id.home_notice_ll);//跑马灯父容器
        home_deal_is_show_ll = (LinearLayout) view.findViewById(R.id.home_deal_is_show_ll);
        app_main_notice_more = (TextView) view.findViewById(R.id.app_main_notice_more);
        app_main_notice_more.setOnClickListener(this);
        app_home_today_bid_num_tv = (TextView) view.findViewById(R.id.app_home_today_bid_num_tv);
        app_mian_today_bid_go_list_tv = (TextView) view.findViewById(R.id.app_mian_today_bid_go_list_tv);
        app_mian_today_bid_go_list_tv.setOnClickListener(this);
        home_today_bid_is_show_rl = (LinearLayout) view.findViewById(R.id.home_today_bid_is_show_rl);//是否有今日开标
        today_bid_rv = (RecyclerView) view.findViewById(R.id.today_bid_rv);
        //设置对齐模式
        new PageSnapHelper().attachToRecyclerView(today_bid_rv);
        home_today_bid_is_show_top = (TextView) view.findViewById(R.id.home_today_bid_is_show_top);
        mTodayBid_indicatorView = (LinearLayout) view.findViewById(R.id.mTodayBid_indicatorView);//今日开标小点
        app_home_business_stamp_ll = (LinearLayout) view.findViewById(R.id.app_home_business_stamp_ll);
        app_home_business_ca_ll = (LinearLayout) view.findViewById(R.id.app_home_business_ca_ll);
        app_home_business_ca_ll.setOnClickListener(this);
        app_home_business_stamp_ll.setOnClickListener(this);
        home_qrcode.setOnClickListener(this);
        app_main_bid_more = (TextView) view.findViewById(R.id.app_main_bid_more);
        app_main_bid_more.setOnClickListener(this);
        app_main_deal_more = (TextView) view.findViewById(R.id.app_main_deal_more);
        app_main_deal_more.setOnClickListener(this);
        simpleMarqueeView = (SimpleMarqueeView) view.findViewById(R.id.simpleMarqueeView);

        // Nested scrolling is turned off on each inner list so that the outer ObservableScrollView
        // does the scrolling, and its scroll callback keeps driving the toolbar fade.
        noun_rv.setNestedScrollingEnabled(false);
        bid_rv.setNestedScrollingEnabled(false);
        today_bid_rv.setNestedScrollingEnabled(false);
        deal_rv.setNestedScrollingEnabled(false);
        // The toolbar fade listener is attached before any data arrives, so it reacts from the
        // first scroll.
        initScroll();
        //友盟类型
        umengList.clear();
        umengList.add(new UmengBean("我的项目", "btn_my_project"));
        umengList.add(new UmengBean("保证金", "btn_deposit"));
        umengList.add(new UmengBean("办事指南", "btn_enchiridion"));
        umengList.add(new UmengBean("今日开标", "btn_today_bid_opening"));
        umengList.add(new UmengBean("交易信息", "btn_transaction_information"));
        umengList.add(new UmengBean("综合动态", "btn_comprehensive_news"));


    }

    /**
     * Stores the flag and reloads all four sections. onResume calls this with false on every
     * return after the first load.
     */
    public void goRefresh(boolean isNotice) {

        this.isNotice=isNotice;
        initData();
    }

    //初始化公共数据
    @Override
    protected void initData() {
        // The token is read before the requests start, so the app-list request sends a loginStatus
        // that matches the current session.
        token = UserSession.getAuthToken();
        // The four requests are started one after another on a worker thread. Each one is async,
        // so their callbacks can complete in any order. That is harmless because each callback
        // touches only its own list and section.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                getBanner();
                getNounMeData();
                getMarquee();
                getDeal();
            }
        });
        //1.5秒后隐藏加载框
        AppContextHolder.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isShow = true;
                lib_webview_component_fragment_loading.setVisibility(View.GONE);
            }
        }, 1500);
    }

    @Override
    public void onClick(View v) {
        // Repeated taps within the guard's window are dropped, so a page is not opened twice.
        if (isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.home_qrcode://扫描二维码
                // Camera permission is requested first. The scanner opens only when permission is
                // granted, with the finishClosingPage extra set to true.
                PermissionRequester.requestCamera(getActivity(), new PermissionCallbackAdapter() {
                    @Override
                    public void onResult(final boolean isSuccess) {
                        super.onResult(isSuccess);
                        Logger.info(LogModule.QRCODE_SCAN, "success: [%s]", isSuccess);

                        if (isSuccess) {
                            Intent intent = new Intent(getActivity(), QRCodeScanActivity.class);
                            intent.putExtra("finishClosingPage", true);
                            getActivity().startActivity(intent);
                        }
                    }

                });
                break;
            case R.id.app_main_bid_more://招标信息更多
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_BID));
                break;
            case R.id.app_main_deal_more://交易信息更多
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_DEAL));
                break;
            case R.id.app_main_notice_more://最新公告更多
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_HOME_NOTICE));

                break;
            case R.id.app_home_business_stamp_ll://跳转在线制章
                // Stamp and CA shortcuts go through homeGoLoginDialog. It opens the page directly
                // when a token exists; otherwise it shows a login prompt with this message.
                homeGoLoginDialog("登录后进行在线制章", AppConstant.PATH_STAMP_DEAL,"stamp");
                break;
            case R.id.app_home_business_ca_ll://跳转CA证书
                homeGoLoginDialog("登录后办理CA证书", AppConstant.PATH_CA_DEAL,"ca");
                break;
            case R.id.app_mian_today_bid_go_list_tv://开标大厅
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.PATH_HALL));
                break;
        }
    }

    /**
     * 透明度事件
     */
    private void initScroll() {
        // Scroll distance over which the toolbar fades in: 170 dp converted to pixels, minus 40
        // px. At a density of 3 that is 510 − 40 = 470.
        final int maxScroll = DevicesUtils.dpToPx(getActivity(), 170) - 40;
        app_home_scroll.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                try {
                    Log.d("滑动监听", "onScrollChanged: " + y + "::::" + maxScroll + ":");
                    // The colour is set again on every scroll event before its alpha is changed,
                    // so each event starts from the same opaque blue.
                    home_top_rl.setBackgroundColor(Color.parseColor("#1E73FF"));
                    // With maxScroll = 470: y above 470 gives full opacity. y from 118 to 469
                    // scales linearly, for example y = 235 gives 235/470 × 255 = 127. Otherwise
                    // alpha is 0, which covers y up to 117 (470/4 in integer division) and y equal
                    // to exactly 470.
                    if (y > maxScroll) {
                        home_top_rl.getBackground().setAlpha(255);
                    } else if (y > maxScroll / 4 && y < maxScroll) {
                        int alpha = (int) ((float) Math.abs(y) / Math.abs(maxScroll) * 255);
                        home_top_rl.getBackground().setAlpha(alpha);
                    } else {
                        home_top_rl.getBackground().setAlpha(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 轮播图
     */
    private void initBanner() {
        // Dots are built before the pages are set, so mIndicators already matches bannerList when
        // onPageSelected calls setSelectedIndicatorIcons.
        initBannerPoint();
        mBanner.setPages(bannerList, new BannerAdapter() {
            @Override
            public ViewHolder createHolder(ViewGroup parent) {
                return new HomeBannerItem();
            }
        });
        ViewPager viewPager = mBanner.getViewPager();
        if (viewPager != null) {
            // Only page selection is handled. It turns the ViewPager position into a dot index
            // through pageSelected.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    Logger.info(LogModule.QRCODE_SCAN, "监听变化: [%s]", position);
                    pageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    /**
     * 交易信息
     */
    private void initHomeDeal(List<DealBean.DataBeanX.DataBean> dataBeans) {
        // Each successful response builds a new adapter over the returned rows.
        dealAdapter = new DealAdpter(getActivity(), dataBeans);
        deal_rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        deal_rv.setAdapter(dealAdapter);
    }

    /**
     * 我的应用
     */
    private void initMeNoun() {
        // The grid uses three columns, dropping to one when there is a single tile.
        noun_rv.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        if (nounList.size() == 1) {//防止出现 1个的时候居中不好看
            noun_rv.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        }
        // Copies isHaveBid into the message flag of the tile named "我的开标" before the adapter is
        // created.
        for (int i = 0; i < nounList.size(); i++) {
            if (nounList.get(i).getAppName().equals("我的开标")) {
                nounList.get(i).setMsgShow(isHaveBid);
            }
        }
        nounAdapter = new NounAdpter(getActivity(), nounList, noun_rv);
        noun_rv.setAdapter(nounAdapter);
        nounAdapter.setOnItemClickListener(new NounAdpter.NounItemClickListener() {
            @Override
            public void onItemClick(View view, int position, NounAdpter.NounHolder holder, List<AppDataBean> lists) {
                if (getIsExecute()) {
                    return;
                }
                // The order of the checks matters. "全部" always opens the app manager. Next, a
                // logged-out user gets the login dialog for tiles flagged login-only or coded
                // H0005. Deposit and my-bid tiles then need a role check, and any other tile opens
                // its route and logs analytics.
                if (lists.get(position).getAppName().equals("全部")) {
                    startActivity(new Intent(getActivity(), ApplicationManagerActivity.class));
                } else if ((StringUtils2.isEmpty(token) && lists.get(position).isLoginSeeApp()) || (StringUtils2.isEmpty(token) && lists.get(position).getAppCode().equals("H0005"))) {
                    showGoLoginDialog(lists.get(position));
                    if (lists.get(position).getAppName().equals("标讯订阅"))
                        UMengManager.getInstance().addNewsSuccessNumber("首页");
                } else if (lists.get(position).getAppName().equals("保证金") || lists.get(position).getAppName().equals("我的开标")) {
                    // The role check fails when the real name or company name is empty, or when
                    // the role type is non-null and equal to 1. In that case isRole shows the
                    // matching hint and nothing opens.
                    if (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName())||getUserRoleType()!=null&&getUserRoleType()==1) {
                        isRole();
                        return;
                    }
                    UMengManager.getInstance().addClickSuccessNumber(lists.get(position).getAppName().equals("保证金") ? "btn_deposit" : "btn_my_bid_opening");
                    WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(lists.get(position).getUiRouteUrl()));
                } else {
                    WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(lists.get(position).getUiRouteUrl()));
                    // A tile name can contain more than one entry name, and each matching entry
                    // fires its own event.
                    for (int i = 0; i < umengList.size(); i++) {
                        if (lists.get(position).getAppName().contains(umengList.get(i).getApp_name())) {
                            UMengManager.getInstance().addClickSuccessNumber(umengList.get(i).getUmeng_type());
                        }
                    }
                }
            }
        });
    }

    private void initMarquee() {
        // The marquee shows only the titles, in the same order as marqueeBeanList.
        com.gongwen.marqueen.SimpleMF marqueeFactory = new com.gongwen.marqueen.SimpleMF<String>(getActivity());
        List<String> infos = new ArrayList<>();
        for (int i = 0; i < marqueeBeanList.size(); i++) {
            infos.add(marqueeBeanList.get(i).getDataTitle());
        }
        marqueeFactory.setData(infos);
        simpleMarqueeView.setMarqueeFactory(marqueeFactory);
        // A single notice is kept still. Several notices flip only while the home tab is the
        // current tab, so the marquee does not run behind another tab.
        if (infos.size() == 1) {
            simpleMarqueeView.stopFlipping();
        } else {
            if (HomeActivity.currentTabType != null && HomeActivity.currentTabType == TabType.HOME) {
                simpleMarqueeView.startFlipping();
            }
        }
        simpleMarqueeView.setOnItemClickListener(new com.gongwen.marqueen.util.OnItemClickListener() {
            @Override
            public void onItemClickListener(View view, Object textView, int i) {
                if (isFastDoubleClick()) {
                    return;
                }
                // The clicked index picks the notice's dataId, which is appended to the detail URL
                // together with fixed notice query parameters.
                WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(AppConstant.DETAIL) + "?dataId=" + marqueeBeanList.get(i).getDataId() + "&title=通知公告&dataCode=TZGG&code=1&detailType=1");
                UMengManager.getInstance().addClickSuccessNumber("btn_homepage_announcement");
            }
        });

    }

    /**
     * 交易信息
     */
    private void getDeal() {
        // Requests the first page of three entries of type JYGG with an empty search.
        Map<String, Object> map = new HashMap<>();
        map.put("totalDateType", "JYGG");
        map.put("search", "");
        map.put("page", 1);
        map.put("pageSize", 3);
        String toJson = JsonUtils.toJsonString(map);
        Log.d("交易信息获取路径", "::" + toJson);
        new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl(AppConstant.HOMEDEAL))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, toJson))
                .async(true)
                .tag("getTenderList")
                .useTag(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // A successful response with a non-empty list shows the section and fills
                        // it. An empty list, missing data or a parse exception hides the section.
                        // A failed response leaves the section as it was.
                        if (response.isSuccess() && response != null) {
                            try {
                                Log.d("交易信息返回数据", response.body);
                                DealBean dealBean = JsonUtils.fromJson(response.getData(), DealBean.class);
                                if (dealBean != null) {
                                    if (dealBean.getData().getData()!=null&&dealBean.getData().getData().size() != 0) {
                                        home_deal_is_show_ll.setVisibility(View.VISIBLE);
                                        initHomeDeal(dealBean.getData().getData());
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                            }

                            home_deal_is_show_ll.setVisibility(View.GONE);
                        }

                    }
                })
                .build().execute();
    }

    /**
     * 我的应用
     */
    private void getNounMeData() {
        String url = DomainManager.getApiUrl(AppConstant.NOUNAPPLIST);
        if (StringUtils2.isEmpty(UserSession.getRegId())) {
            UserSession.getDeviceId();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("appType", "0");
        // loginStatus is true only when a token is present, and regId is sent as the user id
        // turned into a string.
        map.put("loginStatus", StringUtils.isNotEmpty(token));
        map.put("regId", "" + UserSession.getUserId());
        String toJson = JsonUtils.toJsonString(map);
        Log.d("我的应用获取路径", url + "::" + toJson);
        new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, toJson))
                .async(true)
                .tag("getAppList")
                .useTag(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        Log.d("我的应用返回数据", ":::" + response.body + "::" + response.getValue("code"));
                        try {
                            // On usable data the list is replaced and cut to its first six entries
                            // with subList. Any other outcome, such as a failed response or null
                            // data, clears the list and draws an empty grid. Exceptions are
                            // swallowed.
                            if (response.isSuccess() && response != null) {
                                NounApiBean nounApiBean = JsonUtils.fromJson(response.body, NounApiBean.class);
                                if (nounApiBean != null) {
                                    if (nounApiBean.getData() != null) {
                                        nounList.clear();
                                        nounList.addAll(nounApiBean.getData());
                                        if (nounList.size() > 6) {//只取六个
                                            nounList = nounList.subList(0, 6);
                                        }
                                        initMeNoun();
                                        return;
                                    }
                                }
                            }
                            nounList.clear();
                            initMeNoun();

                        } catch (Exception e) {

                        }
                    }
                }).build().execute();
    }

    /**
     * 最新公告
     */
    private void getMarquee() {
        // Requests the first page of up to five TZGG notices. Paging values are sent as strings
        // here, not as numbers.
        Map<String, Object> map = new HashMap<>();
        map.put("dataCode", "TZGG");
        map.put("page", "1");
        map.put("dataSearch", "");
        map.put("pageSize", "5");
        String toJson = JsonUtils.toJsonString(map);
        Log.d("跑马灯参数", toJson);
        new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl(AppConstant.HOMEMARQUEE))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, toJson))
                .async(true)
                .tag("getBulletinBoardPage")
                .useTag(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // Same visibility rule as the deal list: the notice bar shows only with at
                        // least one item, hides on empty data or a parse error, and stays
                        // unchanged when the response fails.
                        if (response.isSuccess() && response != null) {
                            try {
                                Log.d("跑马灯返回数据", response.body);
                                MarqueeBean marqueeBean = JsonUtils.fromJson(response.getData(), MarqueeBean.class);

                                if (marqueeBean != null) {
                                    if (marqueeBean.getData() != null && marqueeBean.getData().getData() != null && marqueeBean.getData().getData().size() > 0) {
                                        marqueeBeanList.clear();
                                        marqueeBeanList.addAll(marqueeBean.getData().getData());
                                        home_notice_ll.setVisibility(View.VISIBLE);
                                        initMarquee();
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                            }

                            home_notice_ll.setVisibility(View.GONE);
                        }

                    }
                })
                .build().execute();
    }

    /**
     * 每一页的轮播图获取方式
     */
    private void getBanner() {
        String url = DomainManager.getApiUrl(AppConstant.HOMEBANNER);
        Log.d("获取路径", url);
        Map<String, Object> map = new HashMap<>();
        // Banner items are requested by the GZDT data code.
        map.put("dataCode", "GZDT");
        String toJson = JsonUtils.toJsonString(map);
        new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, toJson))
                .async(true)
                .retryCount(3)
                .retryCondition(new RetryCondition() {
                    @Override
                    public boolean shouldRetry(HttpResponse response) {
                        if (response.isSuccess() && response != null) {
                            BannerBean bannerBean = JsonUtils.fromJson(response.body, BannerBean.class);
                            if (bannerBean != null) {
                                if (bannerBean.getData() != null) {
                                    return false;
                                }
                            }

                        }
                        try {
                            TimeUnit.MILLISECONDS.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                })
                .tag("getNewsCarousels")
                .useTag(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // With parsed data, the placeholder image is hidden and the carousel is
                        // shown. Null data, a parse exception or a failed response show the
                        // placeholder instead. If parsing yields a null bean, both views keep
                        // their current visibility.
                        if (response.isSuccess() && response != null) {
                            try {
                                Log.d("banner返回数据", response.body);
                                BannerBean bannerBean = JsonUtils.fromJson(response.body, BannerBean.class);

                                if (bannerBean != null) {
                                    if (bannerBean.getData() != null) {
                                        bannerList.clear();
                                        bannerList.addAll(bannerBean.getData());
                                        mBanner_img.setVisibility(View.GONE);
                                        mBanner.setVisibility(View.VISIBLE);
                                        initBanner();
                                        return;
                                    } else {
                                        mBanner_img.setVisibility(View.VISIBLE);
                                        mBanner.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {

                                mBanner_img.setVisibility(View.VISIBLE);
                                mBanner.setVisibility(View.GONE);
                            }
                        } else {
                            mBanner_img.setVisibility(View.VISIBLE);
                            mBanner.setVisibility(View.GONE);
                        }
                    }
                })
                .build().execute();
    }
    //退出后台

    public void setPlayingMarquee(boolean isPlay) {
        if (simpleMarqueeView != null) {
            simpleMarqueeView.stopFlipping();
        }
        if (mBanner != null) {
            mBanner.stopPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info(LogModule.HOME, "首页离开");
        setPlayingMarquee(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.info(LogModule.HOME, "首页返回[%s]", isShow+"::"+simpleMarqueeView.isFlipping());
        // The token is read again so that a login finished elsewhere is seen here.
        token = UserSession.getAuthToken();
        // A pending URL is used only if the user is now logged in. Without a token it is dropped,
        // so a cancelled login does not open the page later.
        if (StringUtils2.isEmpty(isLoginClick) || StringUtils2.isEmpty(token)) {
            isLoginClick = "";
        } else {

            // The hall and bond pages need the same role check as the deposit tile. A failed check
            // clears the pending URL, shows the hint and returns before the refresh below.
            if ((isLoginClick.equals(DomainManager.getH5Url(AppConstant.PATH_HALL))
                    || isLoginClick.equals(DomainManager.getH5Url(AppConstant.PATH_BOND)))
                    && (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName())||getUserRoleType()!=null&&getUserRoleType()==1)) {
                isLoginClick = "";
                isRole();
                return;
            } else {
                WebViewRegistry.getLauncher().open(getActivity(), isLoginClick);
                isLoginClick = "";
            }
        }
        // Refreshes only after the first loading timer has fired, so the first onResume does not
        // duplicate the initData requests.
        if (isShow) {

            goRefresh(false);
        }
    }
    /**
     * Picks the hint text. Missing real name or company gives the certified-user message.
     * Otherwise role type 1 gives the bidder-only message. The default is the first message.
     */
    private void isRole() {
        String designStr="该功能目前仅面向已认证的法人用户及其办事员开放";
        if (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName())) {
                designStr="该功能目前仅面向已认证的法人用户及其办事员开放";
        }else if(getUserRoleType()!=null&&getUserRoleType()==1){
            designStr="该功能目前仅面向投标人开放";
        }
        hintCenterDialog = new HintCenterDialog(getActivity(), designStr, new HintCenterDialog.HintCenterListener() {
            @Override
            public void onResult(Dialog dialog, boolean isLeft) {
                if (isFastDoubleClick()) {
                    return;
                }
                hintCenterDialog.cancel();
            }
        });
        hintCenterDialog.show();

    }

    /**
     * 轮播图
     */
    private void pageSelected(int position) {
        // In loop mode the pager has one extra page at each end. With three banners, positions 0,
        // 1, 2, 3, 4 map to dots 2, 0, 1, 2, 0. Without looping the dot is position − 1, and
        // position n + 1 wraps to 0.
        if (mBanner.getPlayImageLoop()) {
            if (position == 1) {
                dotPosition = 0;
            } else if (position == bannerList.size() + 1) {
                dotPosition = 0;
            } else if (position == 0) {
                dotPosition = bannerList.size() - 1;
            } else {
                dotPosition = position - 1;
            }
        } else {
            if (position == bannerList.size() + 1) {
                dotPosition = 0;
            } else {
                dotPosition = position - 1;
            }
        }
        setSelectedIndicatorIcons();
    }

    /**
     * Loops over bannerList.size() and indexes mIndicators, so both must be the same length. The
     * dot whose index equals dotPosition gets the checked drawable and the selected state.
     */
    private void setSelectedIndicatorIcons() {
        int size = bannerList.size();
        Resources resources = getActivity().getResources();
        for (int i = 0; i < size; i++) {
            mIndicators.get(i).setImageDrawable(i == dotPosition ?
                    resources.getDrawable(R.drawable.app_banner_point_check) :
                    resources.getDrawable(R.drawable.app_banner_point_no_check));
            mIndicators.get(i).setSelected(i == dotPosition);
        }
    }

    /**
     * Removes the old dots and adds one 2 dp-padded dot per banner entry, with the first one
     * checked, so the selection starts at page 0.
     */
    private void initBannerPoint() {
        mIndicators.clear();
        mBanner_indicatorView.removeAllViews();
        Resources resources = getActivity().getResources();
        for (int i = 0; i < bannerList.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageDrawable(i == 0 ?
                    resources.getDrawable(R.drawable.app_banner_point_check) :
                    resources.getDrawable(R.drawable.app_banner_point_no_check));
            int point = ScreenUtils.contextDpToPx(getActivity(), 2.0f);
            imageView.setPadding(point, point, point, point);
            mIndicators.add(imageView);
            mBanner_indicatorView.addView(imageView);
        }
        mBanner_indicatorView.setVisibility(View.VISIBLE);
    }

    /**
     * The message and the analytics login count depend on which known name the tile name contains.
     * Other tiles get the generic message and no count.
     */
    private void showGoLoginDialog(final AppDataBean appData) {
        String dialogStr = "登录后可进入到相应的功能页";
        if (appData.getAppName().contains("标讯订阅")) {
            UMengManager.getInstance().addLoginSuccessNumber("标讯订阅");
            dialogStr = "登录后查看我的订阅信息";
        } else if (appData.getAppName().contains("保证金")) {
            UMengManager.getInstance().addLoginSuccessNumber("保证金");
            dialogStr = "登录后查看保证金信息";
        } else if (appData.getAppName().contains("我的项目")) {
            UMengManager.getInstance().addLoginSuccessNumber("我的项目");
            dialogStr = "登录后查看我的项目信息";

        } else if (appData.getAppName().contains("我的开标")) {
            UMengManager.getInstance().addLoginSuccessNumber("我的开标");
            dialogStr = "登录后查看我的开标信息";
        }
        loginCenterDialog = new LoginCenterDialog(getActivity(),
                dialogStr, new LoginCenterDialog.LoginCenterListener() {
            @Override
            public void onResult(Dialog dialog, boolean isLeft) {
                if (isFastDoubleClick()) {
                    return;
                }
                // Choosing the left button saves the tile's route as the pending URL for onResume,
                // marks HOME as the current tab (which initMarquee checks before flipping), and
                // opens the login page with a bottom slide animation.
                if (isLeft) {
                    isLoginClick = DomainManager.getH5Url(appData.getUiRouteUrl());
                    HomeActivity.currentTabType = TabType.HOME;
                    WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5LoginUrl());
                    getActivity().overridePendingTransition(cn.talrolor.lib.util.R.anim.anim_bottom_in, cn.talrolor.lib.util.R.anim.anim_bottom_out);
                } else {
                    loginCenterDialog.cancel();
                }
                loginCenterDialog.cancel();
            }
        });
        loginCenterDialog.show();
    }

    /**
     * Shows the login prompt only when there is no auth token. With a token present this method
     * opens the page directly.
     */
    private void homeGoLoginDialog(String msgTitle, final String path, final String goType) {
        if (StringUtils2.isEmpty(UserSession.getAuthToken())) {
            loginCenterDialog = new LoginCenterDialog(getActivity(),
                    msgTitle, new LoginCenterDialog.LoginCenterListener() {
                @Override
                public void onResult(Dialog dialog, boolean isLeft) {
                    if (isFastDoubleClick()) {
                        return;
                    }
                    if (isLeft) {
                        // The same pending-login flow as showGoLoginDialog, with the shortcut's
                        // path as the URL that onResume opens after login.
                        isLoginClick = DomainManager.getH5Url(path);
                        HomeActivity.currentTabType = TabType.HOME;
                        WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5LoginUrl());
                        getActivity().overridePendingTransition(cn.talrolor.lib.util.R.anim.anim_bottom_in, cn.talrolor.lib.util.R.anim.anim_bottom_out);
                    } else {
                        loginCenterDialog.cancel();
                    }
                    loginCenterDialog.cancel();
                }
            });
            loginCenterDialog.show();
        } else {
            WebViewRegistry.getLauncher().open(getActivity(), DomainManager.getH5Url(path));
        }
    }


}
