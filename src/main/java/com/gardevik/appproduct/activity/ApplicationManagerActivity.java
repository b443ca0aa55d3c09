/*
 * Shows two sets of app shortcuts: the user's home apps, fetched with appType "0", and the
 * remaining apps in titled groups, fetched with appType "1" from the same endpoint. Both fetches
 * run from loadData on create and on every resume outside edit mode. A logged-in user can enter
 * edit mode, where tapping a home app moves it back into its group, tapping a group app moves it
 * to home (up to 7), and long-press drag reorders home apps. Saving leaves edit mode, posts both
 * lists and reloads them from the server. Outside edit mode, taps open the app's H5 page or ask
 * for login first; the chosen app is kept in pendingApp and opened in onResume once a token
 * appears.
 */
package com.gardevik.appproduct.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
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
import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.dialog.HintCenterDialog;
import cn.talrolor.lib.util.dialog.LoginCenterDialog;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.loading.LoadingView;
import cn.talrolor.lib.widget.textview.BlodTextview;
import cn.valvofen.lib.pdf.receiver.NetStatusReceiver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.appproduct.adapter.ApplicationMoreAdpter;
import com.gardevik.appproduct.adapter.NounMeAdpter;
import com.gardevik.appproduct.adapter.NounMeIconAdpter;
import com.gardevik.appproduct.adapter.NounMoreAdpter;
import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.frament.BaseFragment;
import com.gardevik.appproduct.model.bean.AppDataBean;
import com.gardevik.appproduct.model.bean.ApplicationBean;
import com.gardevik.appproduct.model.bean.NounApiBean;
import com.gardevik.appproduct.model.bean.UmengBean;
import com.gardevik.xzhyz.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全部应用
 */
public class ApplicationManagerActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout editingRelativeLayout;//编辑按钮布局
    private RelativeLayout editingTopLayout;
    private LinearLayout editingLinearLayout;
    private LinearLayout noMeLayout;//我的应用管理为空时展示的布局
    private SwipeRecyclerView moreNounRecyclerView; //更多的功能列表
    private SwipeRecyclerView meNounRecyclerView; //我的功能列表
    private RecyclerView meIconRecyclerView; // 我的功能图标
    private NounMeIconAdpter meIconAdapter; //我的功能图标adapter
    private BlodTextview titleTextView; //标题文本
    private LoginCenterDialog loginDialog;
    private NetStatusReceiver netStatusReceiver;
    private TextView editingTextView; //保存文本
    private TextView topEditingTextView; //编辑文本
    private TextView topLineBackground;
    private TextView sortTextView; //提示
    private TextView meTopView;//我的面板顶部的view
    private TextView moreBottomView;//更多面板底部的view
    private TextView moreEmptyView;
    private TextView moreBottomView2;//更多面板底部的view
    private LinearLayout loginBottomLayout;//底部未登录布局
    private TextView goLoginTextView; //登录按钮
    private cn.talrolor.lib.widget.navigationbar.api.NavigationButton navigationBar;
    private NounMeAdpter meAdapter;//我的功能列表adapter
    private ApplicationMoreAdpter moreAdapter; //更多功能列表adapter
    private LoadingView loadingView;
    private List<AppDataBean> homeAppList = new ArrayList<>(); //我的功能下的功能
    private List<ApplicationBean.DataBean> moreAppGroupList = new ArrayList<>(); //更多功能下的功能分组
    /**
     * Switches both adapters' click handlers between opening pages and moving apps, and stops
     * onResume from reloading, which would overwrite unsaved edits.
     */
    private boolean editing = false;//是否是编辑状态
    private String userToken; //用户token
    private String userId;
    private HintCenterDialog hintDialog; //提示框
    private ImageView backImageView; //返回按钮
    /**
     * Static, so it is shared by every instance of this activity, including the ones opened by the
     * "更多" item. It starts true and is changed only by the connectivity listener set in
     * setRegisterReceiver.
     */
    private static boolean networkAvailable = true;
    /**
     * Pairs of app-name fragments and analytics event keys. A tapped app's name is matched with
     * contains, so one name can fire several events.
     */
    List<UmengBean> umengList = new ArrayList<>();
    /**
     * Set only when the user confirms a login dialog for a specific app. onResume clears it in
     * every branch, so it is used at most once.
     */
    private AppDataBean pendingApp = null; // 点击登录后，等待登录完成的目标应用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup happens before setContentView so it applies to the inflated layout.
        DevicesUtils.initWindow(this);
        setContentView(R.layout.activity_noun_manager);
        // The token is read before loadData because both list requests send loginStatus derived
        // from it.
        userToken = UserSession.getAuthToken();
        userId = UserSession.getRegId();
        initViews();
        loadData();
    }

    private void initViews() {
        editingTopLayout = findViewById(R.id.app_top_rv_editing_rl);
        loginBottomLayout = findViewById(R.id.noun_manager_is_login_bottom_ll);
        goLoginTextView = findViewById(R.id.noun_go_login_tv);
        goLoginTextView.setOnClickListener(this);
        backImageView = findViewById(R.id.layout_toolbar_iv_back);
        backImageView.setOnClickListener(this);
        titleTextView = findViewById(R.id.layout_toolbar_tv_title);
        editingTextView = findViewById(R.id.layout_toolbar_tv_editing);
        editingTextView.setOnClickListener(this);
        meIconRecyclerView = findViewById(R.id.me_icon_rv);
        topLineBackground = findViewById(R.id.app_top_line_bg);
        topEditingTextView = findViewById(R.id.app_top_editing_tv);
        topEditingTextView.setOnClickListener(this);
        editingRelativeLayout = findViewById(R.id.app_top_editing_rl);
        noMeLayout = findViewById(R.id.app_no_me_ll);
        editingLinearLayout = findViewById(R.id.app_top_editing_ll);
        sortTextView = findViewById(R.id.noun_manager_sort);
        meNounRecyclerView = findViewById(R.id.me_noun_rv);
        moreNounRecyclerView = findViewById(R.id.more_noun_rv);
        loadingView = findViewById(R.id.noun_loading);
        meTopView = findViewById(R.id.rv_me_top_view);
        moreBottomView = findViewById(R.id.more_rv_bottom_view);
        moreBottomView2 = findViewById(R.id.more_rv_bottom_view2);
        // Clearing first keeps exactly seven pairs in the list even if this method runs more than
        // once.
        umengList.clear();
        umengList.add(new UmengBean("我的项目","btn_my_project"));
        umengList.add(new UmengBean("保证金","btn_deposit"));
        umengList.add(new UmengBean("办事指南","btn_enchiridion"));
        umengList.add(new UmengBean("今日开标","btn_today_bid_opening"));
        umengList.add(new UmengBean("交易信息","btn_transaction_information"));
        umengList.add(new UmengBean("综合动态","btn_comprehensive_news"));
        umengList.add(new UmengBean("我的开标","btn_my_bid_opening"));
    }

    /**
     * Both requests start together and each callback hides loadingView, so the spinner goes away
     * when the first response arrives, whichever it is. The isFinishing guard stops a closing
     * activity from starting requests whose callbacks would touch its views.
     */
    private void loadData() {
        if (isFinishing()) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        loadMeApps();
        loadMoreApps();
    }

    @Override
    public void onClick(View v) {
        // A shared static double-tap guard; a second tap inside its window is ignored for every
        // button.
        if (BaseFragment.isFastDoubleClick()) {
            return;
        } else {
            switch (v.getId()) {
                case R.id.layout_toolbar_iv_back:
                    finish();
                    break;
                // The save button. It switches the screen back to view mode and then persists the
                // lists. It is refused while offline, so the UI stays in edit mode and no edits
                // are lost.
                case R.id.layout_toolbar_tv_editing:
                    if (networkAvailable == false) {
                        ToastUtils.show(ApplicationManagerActivity.this, "网络不可用，请检查网络", false);
                        return;
                    }
                    // This spinner is hidden by the loadMeApps or loadMoreApps callback that runs
                    // after the save response.
                    loadingView.setVisibility(View.VISIBLE);
                    // editing must be false before changetShowImage, because the adapters take the
                    // flag to decide whether to draw their edit markers.
                    editing = false;
                    noMeLayout.setVisibility(View.GONE);
                    editingRelativeLayout.setVisibility(View.VISIBLE);
                    editingLinearLayout.setVisibility(View.GONE);
                    editingTopLayout.setVisibility(View.GONE);
                    titleTextView.setText("全部应用");
                    editingTextView.setVisibility(View.GONE);
                    topLineBackground.setVisibility(View.GONE);
                    meIconRecyclerView.setVisibility(View.VISIBLE);
                    meNounRecyclerView.setVisibility(View.GONE);
                    if (meAdapter != null && moreAdapter != null) {
                        // Both adapters are created asynchronously in the response callbacks, so
                        // either may still be null if a tap comes before the data arrives.
                        meAdapter.changetShowImage(editing);
                        moreAdapter.changetShowImage(editing);
                    }
                    if (meIconAdapter != null) {
                        meIconAdapter.notifyDataSetChanged();
                    }
                    saveHomeApps();
                    break;
                // The edit button. Editing needs a token; without one the generic login dialog
                // appears, with needLogin false, so no pendingApp is recorded.
                case R.id.app_top_editing_tv:
                    if (networkAvailable == false) {
                        ToastUtils.show(ApplicationManagerActivity.this, "网络不可用，请检查网络", false);
                        return;
                    }
                    if (StringUtils2.isEmpty(userToken)) {
                        showLoginDialog(null, false);
                        return;
                    }
                    editing = true;
                    if (meAdapter != null && moreAdapter != null) {
                        meAdapter.changetShowImage(editing);
                        moreAdapter.changetShowImage(editing);
                    }
                    // An empty home list shows the placeholder layout instead of an empty drag
                    // grid.
                    if (homeAppList.size() == 0) {
                        noMeLayout.setVisibility(View.VISIBLE);
                    } else {
                        noMeLayout.setVisibility(View.GONE);
                    }
                    topLineBackground.setVisibility(View.VISIBLE);
                    editingRelativeLayout.setVisibility(View.GONE);
                    editingLinearLayout.setVisibility(View.VISIBLE);
                    editingTopLayout.setVisibility(View.VISIBLE);
                    titleTextView.setText("首页应用设置");
                    editingTextView.setVisibility(View.VISIBLE);
                    // Edit mode swaps the fixed 7-column icon grid for the draggable list, which
                    // is bound to homeAppList itself.
                    meIconRecyclerView.setVisibility(View.GONE);
                    meNounRecyclerView.setVisibility(View.VISIBLE);
                    if (meAdapter != null) {
                        meAdapter.notifyDataSetChanged();
                    }
                    break;
                // Opens the H5 login page directly and records a login event for this screen. No
                // app is remembered, so nothing opens automatically after login.
                case R.id.noun_go_login_tv:
                    WebViewRegistry.getInstance().open(this, DomainManager.getH5LoginUrl());
                    UMengManager.getInstance().addLoginSuccessNumber("全部应用");
                    break;
            }
        }

    }

    /**
     * Returning from the H5 login page lands here, so the token is read again before pendingApp is
     * checked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        userToken = UserSession.getAuthToken();
        if (pendingApp != null && !StringUtils2.isEmpty(userToken)) {
            // Same profile rule as the tap handlers: "保证金" and "我的开标" need a real name and a
            // company name, and a roleType other than 1. Otherwise the hint dialog appears instead
            // of the page.
            if ((pendingApp.getAppName().equals("保证金") || pendingApp.getAppName().equals("我的开标"))
                    && (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName())
                    || (getUserRoleType() != null && getUserRoleType() == 1))) {
                // Because of the return below, this resume skips the reload and the receiver
                // registration that follow.
                showUserTypeDialog();
                pendingApp = null;
                return;
            } else {
                WebViewRegistry.getInstance().open(this, DomainManager.getH5Url(pendingApp.getUiRouteUrl()));
                pendingApp = null;
            }
        } else {
            // Clearing here also drops a pending app when the user came back without logging in,
            // so a later login elsewhere does not reopen it.
            pendingApp = null;
        }

        // Outside edit mode the lists are refetched so a change in login state takes effect. In
        // edit mode they are left alone to keep the user's unsaved moves.
        if (!editing) {
            loadData();
        }
        // A new receiver is registered on every resume and paired with the unregister in onPause,
        // which also nulls the field so it is never unregistered twice.
        netStatusReceiver = new NetStatusReceiver();
        setRegisterReceiver(netStatusReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (netStatusReceiver != null) {
            unregisterReceiver(netStatusReceiver);
            netStatusReceiver = null;
        }
    }

    /**
     * Precondition: the netStatusReceiver field must already hold the same object as the
     * parameter. The listener is attached through the field, while the parameter is the one
     * registered. onResume assigns the field before calling, which meets this.
     */
    public void setRegisterReceiver(NetStatusReceiver netStatusReceiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(netStatusReceiver, intentFilter);
        this.netStatusReceiver.setNetStateListener(new NetStatusReceiver.NetStateListener() {
            @Override
            public void onNetStatusChanged(boolean isConnected) {
                // Only the static flag changes; nothing here refreshes the UI. The flag is read
                // when the edit and save buttons are tapped.
                if (isConnected == true) {
                    networkAvailable = true;
                } else {
                    networkAvailable = false;
                }
            }
        });
    }

    //保存首页应用
    private void saveHomeApps() {
        // Flattens every group's list into one moreLists array. Both lists are deduplicated by app
        // name before they are posted, and homeAppList is deduplicated in place, so the screen's
        // own list is changed too. After a server reply, successful or not, both lists are
        // refetched, so the screen shows what the server stored rather than the local edits.
        try {
            String url = DomainManager.getApiUrl(AppConstant.NOUNSAVE);
            List<AppDataBean> moreApps = new ArrayList<>();
            for (int i = 0; i < moreAppGroupList.size(); i++) {
                List<AppDataBean> list = moreAppGroupList.get(i).getList();
                // Groups whose list is null or empty add nothing; the group titles are not sent,
                // only the apps.
                if (list != null && list.size() > 0) {
                    for (int j = 0; j < list.size(); j++) {
                        moreApps.add(list.get(j));
                    }
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put("homeLists", removeDuplicate(homeAppList));
            params.put("moreLists", removeDuplicate(moreApps));
            // regId comes from UserSession.getUserId, not from the userId field read in onCreate.
            params.put("regId", "" + UserSession.getUserId());
            String str = JsonUtils.toJsonString(params);
            Log.d("保存更改", "" + url + "::" + str);
            HttpRequest saveNounList = new HttpRequest.HttpRequestBuilder()
                    .url(url)
                    .method(HttpMethod.HttpPost)
                    .body(RequestBody.create(ContentType.JSON, str))
                    .addHeaders(true)
                    .requestName("getSaveNounList")
                    .printLog(true)
                    .callback(new HttpCallback() {
                        @Override
                        public void onResponse(@NonNull final HttpRequest request, @NonNull final HttpResponse httpResponse) {
                            super.onResponse(request, httpResponse);
                            Log.d("保存功能返回数据", "::" + httpResponse.rawData);
                            // A transport-level success still needs "code" 0 in the body for the
                            // success toast; any other code shows the failure toast, but the lists
                            // reload either way.
                            if (httpResponse.isSuccessful()) {
                                if (httpResponse != null) {
                                    try {
                                        JSONObject sub = JSON.parseObject(httpResponse.getBody());
                                        if (sub != null) {
                                            int code = sub.getInteger("code");
                                            if (code == 0) {
                                                ToastUtils.show(AppContextHolder.getContext(), "保存成功", false);
                                            } else {
                                                ToastUtils.show(AppContextHolder.getContext(), "保存失败，请稍后重试", false);
                                            }
                                        }
                                        loadMeApps();
                                        loadMoreApps();
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                ToastUtils.show(AppContextHolder.getContext(), "保存失败，请稍后重试", false);
                                loadMeApps();
                                loadMoreApps();
                            }
                        }
                    }).build();
            saveNounList.send();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    //我的功能接口
    private void loadMeApps() {
        // Requests the home apps (appType "0"). The reply replaces homeAppList in place, so
        // meAdapter, which wraps that same list object, stays bound to it.
        String url = DomainManager.getApiUrl(AppConstant.NOUNAPPLIST);
        Map<String, Object> params = new HashMap<>();
        params.put("appType", "0");
        // loginStatus is sent as a JSON boolean, true when a token is present. This lets the
        // server return a different set for guests.
        params.put("loginStatus", StringUtils.isNotEmpty(userToken));
        params.put("regId", "" + UserSession.getUserId());
        String str = JsonUtils.toJsonString(params);
        Log.d("我的应用获取路径", "" + url + "::" + str);
        HttpRequest getAppList = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, str))
                .addHeaders(true)
                .requestName("getAppList")
                .printLog(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull final HttpRequest request, @NonNull final HttpResponse httpResponse) {
                        super.onResponse(request, httpResponse);
                        // Hidden before the status check so the spinner never stays up, even on a
                        // failed request.
                        loadingView.setVisibility(View.GONE);
                        if (httpResponse.isSuccessful()) {
                            if (httpResponse != null) {
                                try {
                                    Log.d("我的功能返回数据", httpResponse.rawData);
                                    // Parses rawData here, while loadMoreApps parses getBody().
                                    NounApiBean base = JsonUtils.parseObject(httpResponse.rawData, NounApiBean.class);
                                    if (base != null) {
                                        if (base.getData() != null) {
                                            // Clear and addAll, rather than reassigning the field,
                                            // keep every adapter and handler that refers to this
                                            // list object valid.
                                            homeAppList.clear();
                                            homeAppList.addAll(base.getData());
                                            meIconRecyclerView.setVisibility(View.VISIBLE);
                                            meNounRecyclerView.setVisibility(View.GONE);
                                        } else {
                                            meNounRecyclerView.setVisibility(View.VISIBLE);
                                            meIconRecyclerView.setVisibility(View.GONE);
                                            noMeLayout.setVisibility(View.GONE);
                                            sortTextView.setVisibility(View.GONE);
                                        }

                                        // The adapters are rebuilt on every reply, including the
                                        // no-data case, so the 7-slot icon grid is always padded.
                                        setupMeAdapter();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }).build();
        getAppList.send();
    }

    //更多应用接口
    private void loadMoreApps() {
        // Requests the grouped apps (appType "1") from the same endpoint as loadMeApps.
        String url = DomainManager.getApiUrl(AppConstant.NOUNAPPLIST);
        Map<String, Object> params = new HashMap<>();
        params.put("appType", "1");
        params.put("loginStatus", StringUtils.isNotEmpty(userToken));
        params.put("regId", "" + UserSession.getUserId());
        String str = JsonUtils.toJsonString(params);
        Log.d("更多应用获取路径", "" + url + "::" + str);
        HttpRequest getSaveList = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, str))
                .addHeaders(true)
                .requestName("getSaveList")
                .printLog(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull final HttpRequest request, @NonNull final HttpResponse httpResponse) {
                        super.onResponse(request, httpResponse);
                        loadingView.setVisibility(View.GONE);
                        if (httpResponse.isSuccessful()) {
                            if (httpResponse != null) {
                                try {
                                    Log.d("更多功能返回数据", httpResponse.getBody());
                                    ApplicationBean base = JsonUtils.parseObject(httpResponse.getBody(), ApplicationBean.class);
                                    if (base != null) {
                                        // A reply without data leaves the previous groups and
                                        // adapter in place, because the list is only cleared
                                        // inside this branch.
                                        if (base.getData() != null) {
                                            moreAppGroupList.clear();
                                            moreAppGroupList.addAll(base.getData());
                                            setupMoreAdapter();
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }).build();
        getSaveList.send();
    }

    /**
     * Builds two views of the home apps. The icon grid gets a padded copy, so the placeholders
     * never reach homeAppList. The drag grid wraps homeAppList directly, so later add, remove and
     * swap calls followed by notify show up at once.
     */
    private void setupMeAdapter() {
        //我的应用使用了两个RecyclerView,非编辑状态使用图标列表,编辑状态使用可拖拽的列表
        List<AppDataBean> homeAppList2 = new ArrayList<>();
        homeAppList2.addAll(homeAppList);
        int count = homeAppList2.size();
        // Pads the copy to exactly 7 items with blank entries so the 7-column grid always fills
        // one row. For example, 3 apps give 4 placeholders with imgUrl "", and 7 or more apps get
        // no padding.
        if (count < 7) {
            for (int i = count; i < 7; i++) {
                AppDataBean appDataBean = new AppDataBean();
                appDataBean.setImgUrl("");
                homeAppList2.add(appDataBean);
            }
        }
        meIconAdapter = new NounMeIconAdpter(ApplicationManagerActivity.this, homeAppList2);
        meIconRecyclerView.setLayoutManager(new GridLayoutManager(ApplicationManagerActivity.this, 7));
        meIconRecyclerView.setAdapter(meIconAdapter);

        meAdapter = new NounMeAdpter(ApplicationManagerActivity.this, homeAppList);
        // Long-press drag works only on this list; the icon grid has no drag support.
        meNounRecyclerView.setLongPressDragEnabled(true); //设置长按拖拽排序功能

        meNounRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        meAdapter.setOnItemClickListener(new NounMeAdpter.NounMeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, NounMeAdpter.NounMeHolder holder, List<AppDataBean> appList) {
                try {
                    if (BaseFragment.isFastDoubleClick()) {
                        return;
                    } else {
                        //非编辑状态
                        if (!editing) {
                            // "更多" starts another instance of this same activity on top of the
                            // current one.
                            if (appList.get(position).getAppName().equals("更多")) {
                                startActivity(new Intent(ApplicationManagerActivity.this, ApplicationManagerActivity.class));
                            } else if (StringUtils2.isEmpty(userToken) && appList.get(position).isLoginSeeApp() || ((StringUtils2.isEmpty(userToken) && appList.get(position).getAppName().equals("标讯订阅")))) {
                                showLoginDialog(appList.get(position), true);
                            } else {
                                if ((appList.get(position).getAppName().equals("保证金") || appList.get(position).getAppName().equals("我的开标"))) {
                                    if (StringUtils2.isEmpty(getUserRealName())
                                            || StringUtils2.isEmpty(getUserCompanyName())
                                            || (getUserRoleType() != null && getUserRoleType() == 1)) {
                                        showUserTypeDialog();
                                    } else {
                                        // The click event is recorded only when the page actually
                                        // opens, not when the hint dialog is shown instead.
                                        UMengManager.getInstance().addClickSuccessNumber(appList.get(position).getAppName().equals("保证金") ? "btn_deposit" : "btn_my_bid_opening");
                                        WebViewRegistry.getInstance().open(ApplicationManagerActivity.this, DomainManager.getH5Url(appList.get(position).getUiRouteUrl()));
                                    }
                                } else {
                                    WebViewRegistry.getInstance().open(ApplicationManagerActivity.this, DomainManager.getH5Url(appList.get(position).getUiRouteUrl()));
                                    // Every umengList entry whose name fragment is contained in
                                    // the app name records its event. A name containing two
                                    // fragments fires two events.
                                    for (int i = 0; i < umengList.size(); i++) {
                                        if (appList.get(position).getAppName().contains(umengList.get(i).getApp_name())) {
                                            UMengManager.getInstance().addClickSuccessNumber(umengList.get(i).getUmeng_type());
                                        }
                                    }
                                    if (appList.get(position).getAppName().equals("标讯订阅")) {
                                        UMengManager.getInstance().addNewsSuccessNumber("全部应用");
                                    }
                                }
                            }
                        } else {
                            //已存在的组名称
                            String groupNameAll = "";
                            for (int j = 0; j < moreAppGroupList.size(); j++) {
                                if (appList.get(position).getGroupName().equals(moreAppGroupList.get(j).getTitle())) {

                                    List<AppDataBean> list = moreAppGroupList.get(j).getList();
                                    if (list != null) {
                                        // The app object itself is moved, not a copy, so
                                        // homeAppList.remove below finds it by equals.
                                        list.add(appList.get(position));
                                    } else {
                                        list = new ArrayList<>();
                                        list.add(appList.get(position));
                                        moreAppGroupList.get(j).setList(list);
                                    }
                                    // Sorts the group ascending by getSort, so a returned app goes
                                    // back to its server-given position instead of the end.
                                    Collections.sort(list, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            AppDataBean app1 = (AppDataBean) o1;
                                            AppDataBean app2 = (AppDataBean) o2;
                                            return app1.getSort() - app2.getSort();
                                        }

                                        @Override
                                        public boolean equals(Object obj) {
                                            return false;
                                        }
                                    });
                                }
                                // Built for every group, matched or not, so the contains check
                                // below sees all current titles.
                                groupNameAll = moreAppGroupList.get(j).getTitle() + "-" + groupNameAll;
                            }
                            Log.d("已存在的组名", "" + groupNameAll);
                            // contains is a substring test on the joined titles, so a groupName
                            // that is part of a longer existing title counts as present and no
                            // group is created.
                            if (!groupNameAll.contains(appList.get(position).getGroupName())) {
                                ApplicationBean.DataBean moreGroup = new ApplicationBean.DataBean();
                                moreGroup.setTitle("" + appList.get(position).getGroupName());
                                List<AppDataBean> list = new ArrayList<>();
                                list.add(appList.get(position));
                                moreGroup.setList(list);
                                // A new group is inserted at a fixed slot by name: 信息服务 0, 交易服务 1,
                                // 见证服务 2, 专家服务 3, 其他服务 4. Math.min clamps the index to the current
                                // size, e.g. 专家服务 into a 2-group list goes to index 2. Any other
                                // group name gets no group, so the app leaves home without
                                // appearing under more.
                                if (appList.get(position).getGroupName().equals("信息服务")) {
                                    moreAppGroupList.add(0, moreGroup);
                                } else if (appList.get(position).getGroupName().equals("交易服务")) {
                                    moreAppGroupList.add(Math.min(1, moreAppGroupList.size()), moreGroup);
                                } else if (appList.get(position).getGroupName().equals("见证服务")) {
                                    moreAppGroupList.add(Math.min(2, moreAppGroupList.size()), moreGroup);
                                } else if (appList.get(position).getGroupName().equals("专家服务")) {
                                    moreAppGroupList.add(Math.min(3, moreAppGroupList.size()), moreGroup);
                                } else if (appList.get(position).getGroupName().equals("其他服务")) {
                                    moreAppGroupList.add(Math.min(4, moreAppGroupList.size()), moreGroup);
                                }
                            }
                            // Removal is by object, using AppDataBean.equals, which removes the
                            // first matching element.
                            homeAppList.remove(appList.get(position));
                            if (homeAppList.size() > 0) {
                                noMeLayout.setVisibility(View.GONE);
                                meNounRecyclerView.setVisibility(View.VISIBLE);
                                sortTextView.setVisibility(View.VISIBLE);
                            } else {
                                noMeLayout.setVisibility(View.VISIBLE);
                                meNounRecyclerView.setVisibility(View.GONE);
                                sortTextView.setVisibility(View.GONE);
                            }
                            // Both adapters are refreshed, because the app left one list and
                            // joined another.
                            meAdapter.notifyDataSetChanged();
                            moreAdapter.notifyDataSetChanged();
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // The move listener is attached before the adapter is set, so drags work from the first
        // bind.
        setupMoveListener();
        meNounRecyclerView.setAdapter(meAdapter);
    }

    private void setupMoveListener() {
        meNounRecyclerView.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag callbacks come one step at a time between neighbouring positions, so
                // swapping adjacent items keeps homeAppList in the order shown. For example,
                // dragging index 0 to 2 arrives as swaps 0↔1 then 1↔2.
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();

                // 更新数据集
                Collections.swap(homeAppList, from, to);

                // 更新RecyclerView
                meAdapter.notifyItemMoved(from, to);

                return true;
            }

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder viewHolder) {
                // Removes by position from homeAppList, which is the list meAdapter renders, so
                // the data and the view stay in step.
                int pos = viewHolder.getAdapterPosition();
                homeAppList.remove(pos); // 从数据中移除
                meAdapter.notifyItemRemoved(pos); // 更新RecyclerView
            }
        });
    }

    /**
     * Records analytics for the app at index using the same contains match over umengList as the
     * home list handler. Every matching fragment fires its own event.
     */
    private void trackUmengClick(int index, List<AppDataBean> appList) {
        for (int j = 0; j < umengList.size(); j++) {
            if (appList.get(index).getAppName().contains(umengList.get(j).getApp_name())) {
                UMengManager.getInstance().addClickSuccessNumber(umengList.get(j).getUmeng_type());
            }
        }
    }

    /**
     * A vertical list with one row per group. The adapter gets moreAppGroupList itself, so group
     * edits made in the home handler show after notifyDataSetChanged.
     */
    private void setupMoreAdapter() {
        moreNounRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        moreAdapter = new ApplicationMoreAdpter(ApplicationManagerActivity.this, moreAppGroupList);
        moreNounRecyclerView.setAdapter(moreAdapter);
        moreAdapter.setOnItemClickListener(new NounMoreAdpter.NounMoreItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, NounMoreAdpter.NounMoreHolder holder, List<AppDataBean> appList) {
                if (BaseFragment.isFastDoubleClick()) {
                    return;
                } else {
                    Log.d("点击更多的条目", appList.get(position).getAppName());
                    if (!editing) {
                        // The view-mode branch matches the home list handler: open the page, ask
                        // for login, or show the profile hint for the two restricted apps.
                        if (appList.get(position).getAppName().equals("更多")) {
                            startActivity(new Intent(ApplicationManagerActivity.this, ApplicationManagerActivity.class));
                        } else if (StringUtils2.isEmpty(userToken) && appList.get(position).isLoginSeeApp() || ((StringUtils2.isEmpty(userToken) && appList.get(position).getAppName().equals("标讯订阅")))) {
                            showLoginDialog(appList.get(position), true);
                        } else {
                            if ((appList.get(position).getAppName().equals("保证金") || appList.get(position).getAppName().equals("我的开标"))) {
                                if (StringUtils2.isEmpty(getUserRealName())
                                        || StringUtils2.isEmpty(getUserCompanyName())
                                        || (getUserRoleType() != null && getUserRoleType() == 1)) {
                                    showUserTypeDialog();
                                } else {
                                    UMengManager.getInstance().addClickSuccessNumber(appList.get(position).getAppName().equals("保证金") ? "btn_deposit" : "btn_my_bid_opening");
                                    WebViewRegistry.getInstance().open(ApplicationManagerActivity.this, DomainManager.getH5Url(appList.get(position).getUiRouteUrl()));
                                }
                            } else {
                                WebViewRegistry.getInstance().open(ApplicationManagerActivity.this, DomainManager.getH5Url(appList.get(position).getUiRouteUrl()));
                                trackUmengClick(position, appList);
                                if (appList.get(position).getAppName().equals("标讯订阅")) {
                                    UMengManager.getInstance().addNewsSuccessNumber("全部应用");
                                }
                            }
                        }
                    } else {
                        // The cap is checked before adding, so home never grows past 7 through
                        // this handler. For example, at 6 apps one more is allowed and the next
                        // tap shows the toast.
                        if (homeAppList.size() == 7) {
                            ToastUtils.show(ApplicationManagerActivity.this, "首页最多可添加7个功能", false);
                            return;
                        }

                        // appList is the tapped group's own list from the adapter. The app is
                        // moved by object into homeAppList and removed from its group, but an
                        // emptied group stays in moreAppGroupList.
                        homeAppList.add(appList.get(position));
                        appList.remove(appList.get(position));

                        // After an add the size is at least 1, so only the non-empty state needs
                        // setting here.
                        if (homeAppList.size() > 0) {
                            noMeLayout.setVisibility(View.GONE);
                            meNounRecyclerView.setVisibility(View.VISIBLE);
                            sortTextView.setVisibility(View.VISIBLE);
                        }
                        meAdapter.notifyDataSetChanged();
                        moreAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    //登录弹框
    private void showLoginDialog(final AppDataBean bean, boolean needLogin) {
        // With needLogin false, the default title is used and bean is never read, so it may be
        // null. With needLogin true, bean must be non-null: its name picks a more specific title
        // and a per-app login analytics event. Names that match none of the five fragments keep
        // the "登录后进入" + name title.
        String title = "登录后管理全部应用";
        if (needLogin) {
            title = "登录后进入" + bean.getAppName();
            if (bean.getAppName().contains("标讯订阅")) {
                title = "登录后查看我的订阅信息";
                UMengManager.getInstance().addLoginSuccessNumber("标讯订阅");
            } else if (bean.getAppName().contains("保证金")) {
                title = "登录后查看保证金信息";
                UMengManager.getInstance().addLoginSuccessNumber("保证金");
            } else if (bean.getAppName().contains("我的项目")) {
                title = "登录后查看我的项目信息";
                UMengManager.getInstance().addLoginSuccessNumber("我的项目");
            } else if (bean.getAppName().contains("竞价大厅")) {
                title = "登录后进入竞价大厅";
                UMengManager.getInstance().addLoginSuccessNumber("竞价大厅");
            } else if (bean.getAppName().contains("我的开标")) {
                // For "我的开标", the permission-window event with WindowType "登录弹框" is also recorded,
                // the same key that showUserTypeDialog uses for its two window types.
                UMengManager.getInstance().addLoginSuccessNumber("我的开标");
                HashMap<String, String> param = new HashMap<>();
                param.put("WindowType", "登录弹框");
                UMengManager.getInstance().addClickTypeSuccessNumber("page_my_bid_opening_permission_window", param);
                title = "登录后查看我的开标信息";
            }
        }
        // A final copy so the anonymous listener below can read the flag.
        final boolean finalNeedLogin = needLogin;
        loginDialog = new LoginCenterDialog(ApplicationManagerActivity.this, title, new LoginCenterDialog.LoginCenterListener() {
            @Override
            public void onResult(Dialog dialog, boolean confirm) {
                if (confirm) {
                    // Only app-specific dialogs set pendingApp, so the edit-button dialog never
                    // triggers an automatic open after login.
                    if (finalNeedLogin) {
                        pendingApp = bean;
                    }
                    WebViewRegistry.getInstance().open(ApplicationManagerActivity.this, DomainManager.getH5LoginUrl());
                    // Replaces the default transition for the login page with a slide in from the
                    // bottom.
                    overridePendingTransition(cn.talrolor.lib.util.R.anim.anim_bottom_in, cn.talrolor.lib.util.R.anim.anim_bottom_out);
                } else {
                    loginDialog.cancel();
                }
                loginDialog.cancel();
            }
        });
        loginDialog.show();
    }

    //提示弹框
    private void showUserTypeDialog() {
        // Chooses between two messages. If the real name or company name is empty, the dialog says
        // the function is only for authenticated legal-person users and their staff (WindowType
        // "用户类型弹框"). If both are present and roleType is 1, it says the function is only for
        // bidders (WindowType "业务角色弹框"). If both are present and roleType is not 1, the defaults
        // are kept, though the callers only show this dialog in the first two cases.
        String title = "该功能目前仅面向已认证的法人用户及其办事员开放";
        HashMap<String, String> userType = new HashMap<>();
        String editTag = "用户类型弹框";
        if (!StringUtils2.isEmpty(getUserRealName()) && !StringUtils2.isEmpty(getUserCompanyName())) {
            if (getUserRoleType() != null && getUserRoleType() == 1) {
                editTag = "业务角色弹框";
                title = "该功能目前仅面向投标人开放";
            }
        } else {
            title = "该功能目前仅面向已认证的法人用户及其办事员开放";
            editTag = "用户类型弹框";
        }
        userType.put("WindowType", editTag);
        UMengManager.getInstance().addClickTypeSuccessNumber("page_my_bid_opening_permission_window", userType);
        hintDialog = new HintCenterDialog(ApplicationManagerActivity.this, title, new HintCenterDialog.HintCenterListener() {
            @Override
            public void onResult(Dialog dialog, boolean confirm) {
                // Both dialog buttons only close the dialog; a quick second tap is ignored by the
                // shared guard.
                if (BaseFragment.isFastDoubleClick()) {
                    return;
                } else {
                    hintDialog.cancel();
                }
            }
        });
        hintDialog.show();
    }

    //获取userName
    public String getUserRealName() {
        String userName = "";
        try {
            JSONObject userJsonObj = JSON.parseObject(UserSession.getUserInfo());
            if (userJsonObj != null) {
                userName = userJsonObj.getString("realName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userName;
    }

    //获取userRoleType
    public Integer getUserRoleType() {
        Integer userRoleType = null;
        try {
            JSONObject userJsonObj = JSON.parseObject(UserSession.getUserInfo());
            if (userJsonObj != null) {
                userRoleType = userJsonObj.getInteger("roleType");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userRoleType;
    }

    //获取userRole
    public Integer getUserRole() {
        Integer userRole = null;
        try {
            JSONObject userJsonObj = JSON.parseObject(UserSession.getUserInfo());
            if (userJsonObj != null) {
                userRole = userJsonObj.getInteger("subType");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userRole;
    }

    //获取userCompanyName
    public String getUserCompanyName() {
        String userCompanyName = "";
        try {
            JSONObject userJsonObj = JSON.parseObject(UserSession.getUserInfo());
            if (userJsonObj != null) {
                userCompanyName = userJsonObj.getString("companyName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userCompanyName;
    }

    /**
     * Removes, in place, every later item whose appName equals an earlier one, keeping the first,
     * and returns the same list object. The inner loop runs backward so a removal never shifts an
     * index still to be checked. Example: [A,B,A,C,B] → i=0 removes index 2 → [A,B,C,B] → i=1
     * removes index 3 → [A,B,C]. A null or empty list is returned unchanged, and an exception
     * stops the scan but still returns the list.
     */
    public static List removeDuplicate(List<AppDataBean> list) {
        try {
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size() - 1; i++) {
                    for (int j = list.size() - 1; j > i; j--) {
                        if (list.get(j).getAppName().equals(list.get(i).getAppName())) {
                            list.remove(j);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
}
