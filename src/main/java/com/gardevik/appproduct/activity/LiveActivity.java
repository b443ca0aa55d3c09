/*
 * Hosts a live bid-opening web page in an X5 web view, polls the bid status once a second and
 * shows countdown panels or notice dialogs for each bidding stage. The poll is driven by handler
 * message 2, which requestBidStatus re-posts on every call. A notice response either starts the
 * decryption countdown (message 1, after a file-status request) or the objection countdown
 * (message 3); any other response opens a notice dialog. Both countdowns share the minutes and
 * seconds fields, and lastMenuName records the stage already handled. Rotation swaps the panels
 * between the layout and an inflated overlay, and web video can take over the window in
 * fullscreen.
 */
package com.gardevik.appproduct.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.umeng.UMengManager;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.dialog.LiveNoticeCenterDialog;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.valvofen.lib.photo.easyphotos.utils.FastClick;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.component.bridge.interceptor.UriInterceptor;
import cn.talrolor.lib.webview.component.service.WebViewService;
import cn.talrolor.lib.webview.core.WebViewTbs;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.talrolor.lib.widget.dialog.DragView;
import cn.talrolor.lib.widget.errorview.ErrorView;
import cn.talrolor.lib.widget.loading.LoadingView;

import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.model.bean.BidFileStatusBean;
import com.gardevik.appproduct.model.bean.BidStatusBean;
import com.gardevik.xzhyz.R;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;

/**
 * App直播
 */
public class LiveActivity extends AppCompatActivity implements View.OnClickListener {
    private BaseWebView webView;
    /**
     * Registered with the web controller in initWebView; it shows the loading view when a page
     * starts, and on each finished page it hides it and sends the nickname request with that
     * page's cookie.
     */
    private final LivePageListener pageListener = new LivePageListener();
    private TextView titleView;
    private ImageView backButton;
    private RelativeLayout actionContainer;
    private WebViewService webController;
    private String pageUrl;
    private String pageTitle;
    private LoadingView loadingView;
    private ErrorView errorView;
    private DragView dragView;
    private TextView dragTitle;
    private TextView dragTime;
    private TextView dragButton;
    private RelativeLayout dragBgLayout;
    private Resources resources;
    /**
     * Set only from the file-status response; together with decrypted it decides whether the
     * decryption panel button reads "去解密" or "关闭" on each tick.
     */
    private boolean fileUploaded;
    private boolean decrypted;
    /**
     * Countdown state shared by the decryption ticks (message 1) and the objection ticks (message
     * 3); it is reset from the server's waiting time whenever a stage is entered.
     */
    private long minutes = 1;
    private long seconds = 0;
    private DragView yyDragView;
    private TextView yyDragTitle;
    private TextView yyDragTime;
    private String bidSectionCode;
    private LiveNoticeCenterDialog noticeDialog;
    private String telephone;
    private ImageView homeButton;
    private RelativeLayout liveTopBg;
    @SuppressLint("HandlerLeak")
    private final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("轮询数据", "轮询进入" + msg.what);

            if (msg.what == 1) {
                // Decrements with a borrow from minutes. For example, 2:00 becomes minutes 1,
                // seconds 59 and shows "01 : 59".
                seconds = seconds - 1;
                if (seconds < 0) {
                    minutes = minutes - 1;
                    seconds = 59;
                }
                // Ends the countdown without re-posting. From 0:01 the tick gives 0:00 and stops.
                // From 0:00 the borrow gives minutes -1, which the minutes < 0 test catches, so
                // the display still ends at "00 : 00".
                if ((seconds <= 0 && minutes <= 0) || minutes < 0) {
                    dragTime.setText("00 : 00");
                    dragButton.setText("关闭");
                    dragButton.setBackground(resources.getDrawable(R.drawable.app_live_drag_close_bg));
                } else {
                    if (dragTime != null) {
                        // Minutes and seconds get a leading "0" only below 10. For
                        // example, 5 min 7 s shows as "05 : 07".
                        if (seconds < 10) {
                            dragTime.setText((minutes < 10 ? "0" : "") + minutes + " : 0" + seconds);
                        } else {
                            dragTime.setText((minutes < 10 ? "0" : "") + minutes + " : " + seconds);
                        }
                        // Re-evaluated on every tick, so the button follows the latest flags from
                        // the file-status request: "去解密" with the do background only when a file
                        // was uploaded and not yet decrypted.
                        if (fileUploaded && !decrypted) {
                            dragButton.setText("去解密");
                            dragButton.setBackground(resources.getDrawable(R.drawable.app_live_drag_do_bg));
                        } else {
                            dragButton.setText("关闭");
                            dragButton.setBackground(resources.getDrawable(R.drawable.app_live_drag_close_bg));
                        }
                    }
                    // Only this branch re-posts message 1, so the tick chain stops once the zero
                    // branch runs.
                    timerHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else if (msg.what == 2) {
                // requestBidStatus schedules the next message 2 itself, which keeps the
                // once-a-second poll going.
                requestBidStatus();
            } else if (msg.what == 3) {
                // Same borrow and stop logic as message 1, but it only updates the objection
                // panel's time and has no button state.
                seconds = seconds - 1;
                if (seconds < 0) {
                    minutes = minutes - 1;
                    seconds = 59;
                }
                if ((seconds <= 0 && minutes <= 0) || minutes < 0) {
                    yyDragTime.setText("00 : 00");
                } else {
                    if (yyDragTime != null) {
                        if (seconds < 10) {
                            yyDragTime.setText((minutes < 10 ? "0" : "") + minutes + " : 0" + seconds);
                        } else {
                            yyDragTime.setText((minutes < 10 ? "0" : "") + minutes + " : " + seconds);
                        }
                    }
                    timerHandler.sendEmptyMessageDelayed(3, 1000);
                }
            }
        }
    };
    private boolean visible = true;
    private boolean inFullscreen = false;
    /**
     * Name of the last stage acted on. It stops repeated polls from restarting a countdown for the
     * same stage, and rotation reads it to pick which panel to show.
     */
    private String lastMenuName = "";
    /**
     * Overlay inflated in landscape that holds copies of both panels; it is kept so the next
     * landscape switch can detach it before inflating a new one.
     */
    private View includeView;
    /**
     * Set when the device turns to landscape during fullscreen video and cleared on the next
     * portrait change.
     */
    private boolean fullscreenPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DevicesUtils.initWindow(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        // The order matters: initWebView adds the web view into actionContainer, which initViews
        // looks up, and readIntentAndLoad uses webController and titleView, so it must run last.
        initViews();
        initWebView();
        initLoadingView();
        initErrorView();
        readIntentAndLoad();
    }

    private void initViews() {
        resources = getResources();
        backButton = findViewById(R.id.layout_toolbar_iv_back);
        titleView = findViewById(R.id.layout_toolbar_tv_title);
        // These two views come from the library's resource class rather than the app's R.
        actionContainer = findViewById(quatetix.saas.R.id.action_image);
        homeButton = findViewById(quatetix.saas.R.id.home);
        liveTopBg = findViewById(R.id.live_top_bg_rl);

        homeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        dragBgLayout = findViewById(R.id.app_live_drag_bg_rl);
        dragTitle = findViewById(R.id.app_live_drag_title);
        dragTime = findViewById(R.id.app_live_drag_time);
        dragButton = findViewById(R.id.app_live_drag_do);
        dragView = findViewById(R.id.app_live_drag_ll);
        dragButton.setOnClickListener(this);

        yyDragView = findViewById(R.id.app_live_yy_drag_ll);
        yyDragTitle = findViewById(R.id.app_live_yy_drag_title);
        yyDragTime = findViewById(R.id.app_live_yy_drag_time);
        // Panel clicks go to onClick, which responds only when the drag view reports a click
        // action.
        yyDragView.setOnClickListener(this);
    }

    private void initWebView() {
        webController = WebViewTbs.getTbsService();
        webView = (BaseWebView) webController.newWebView(this);

        // The new web view fills the action container, which stays visible after the first page
        // finishes.
        actionContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Turns on remote debugging of web contents for debuggable builds on API 19 and above.
            BaseWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webController.config(WebViewRegistry.getConfig());
        // Registered after config, so the listener's page callbacks apply to every load through
        // this controller.
        webController.addUriInterceptor(pageListener);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                // An empty full-size frame is returned while video loads, so no spinner is drawn.
                FrameLayout frameLayout = new FrameLayout(LiveActivity.this);
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                // Set before the fullscreen switch so that the configuration change caused by the
                // landscape request sees it.
                inFullscreen = true;
                enterFullscreen(view, callback);
                Logger.info(LogModule.WEBVIEW, "播放视频", "全屏播放");
            }

            @Override
            public void onHideCustomView() {
                Logger.info(LogModule.WEBVIEW, "播放视频", "全屏隐藏");
                // Cleared before exitFullscreen requests portrait, for the same reason as above.
                inFullscreen = false;
                exitFullscreen();
            }
        });

    }

    private void readIntentAndLoad() {
        // Reads the extras "path", "title", "bidSectionCode" and "telephone"; each is null when
        // absent, and the last two go into every status request URL.
        Intent bundle = getIntent();
        pageUrl = bundle.getStringExtra("path");
        pageTitle = bundle.getStringExtra("title");
        bidSectionCode = bundle.getStringExtra("bidSectionCode");
        telephone = bundle.getStringExtra("telephone");
        webController.loadUrl(pageUrl);
        titleView.setText(pageTitle);
        // The first poll runs right away, and each later poll chains from the message it
        // schedules.
        requestBidStatus();
    }

    /**
     * 请求获取轮询状态
     */
    private void requestBidStatus() {
        // The next poll is queued before this request is sent, so polling continues every second
        // whatever the response does, and responses to successive polls may arrive out of order.
        timerHandler.sendEmptyMessageDelayed(2, 1000);
        String mUrl = DomainManager.getApiUrl(AppConstant.LIVEBIDSTATUS + "?telephone="+telephone+"&bidSectionCode="+bidSectionCode);
        Log.d("轮训获取状态地址", "" + mUrl);
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url(mUrl)
                .method(HttpMethod.HttpGet).body(RequestBody.create(ContentType.JSON, ""))
                .tag("getBidStatus").async(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        // Failed responses are dropped silently; the next scheduled poll tries
                        // again.
                        if (!response.isSuccessful() || response == null) {
                            return;
                        }
                        try {
                            Log.d("轮训获取状态返回数据", response.content);
                            BidStatusBean bidStatusBean = JsonUtils.parseObject(response.getBodyString(), BidStatusBean.class);
                            if (bidStatusBean == null || bidStatusBean.getData() == null) {
                                return;
                            }
                            BidStatusBean.DataBean dataBean = bidStatusBean.getData();
                            if (dataBean != null) {
                                // A notice flag drives the countdown panels through
                                // applyNoticeState; without it, the stage is announced with a
                                // dialog built and shown for that response.
                                if (dataBean.isNotice()) {
                                    applyNoticeState(dataBean);
                                } else {
                                    showNoticeDialog(dataBean);
                                }
                            }
                        } catch (Exception e) {
                            Log.d("轮训获取状态报错", "出错");
                        }
                    }
                }).build();
        request.execute();
    }

    /**
     * 按照所处环节解析来使用请求接口
     *
     * @param dataBean
     */
    private void applyNoticeState(BidStatusBean.DataBean dataBean) {
        // In the decryption stage lastMenuName is only written in the file-status callback, so
        // until that request succeeds each poll for this stage sends it again. The objection stage
        // records the name at once, and every other stage only records it.
        String noticeType = dataBean.getBidMenu().getMenuName();
        if (noticeType.equals("投标人解密") && !lastMenuName.equals(noticeType)) {//解密时获取文件解密状态
            requestBidFileStatus(dataBean);
        } else if (noticeType.equals("开启异议") && !lastMenuName.equals(noticeType)) {//开启异议
            lastMenuName = noticeType;
            // The waiting time is expected in minutes:seconds form and split on the colon. For
            // example, "05:30" gives minutes 5 and seconds 30.
            String times = DateUtils.formatMinuteSecond(dataBean.getWaitingTime());
            dragView.setVisibility(View.GONE);
            yyDragView.setVisibility(View.VISIBLE);
            // An empty result becomes "00:00" with the panel hidden. The first tick then borrows
            // to -1:59, shows "00 : 00" and stops.
            if (StringUtils2.isEmpty(times)) {
                times = "00:00";
                yyDragView.setVisibility(View.GONE);
            }
            Log.d("异议返回的分秒", times.split(":")[0] + "::" + times.split(":")[1]);
            minutes = Long.parseLong(times.split(":")[0]);
            seconds = Long.parseLong(times.split(":")[1]);
            // Pending decryption ticks are removed so only one countdown reads and writes the
            // shared minutes and seconds.
            timerHandler.removeMessages(1);
            timerHandler.sendEmptyMessageDelayed(3, 1000);

        } else {
            lastMenuName = noticeType;
        }
    }

    /**
     * 解密状态、解密时长
     *
     * @param dataBean
     */
    private void requestBidFileStatus(BidStatusBean.DataBean dataBean) {
        // The file status is looked up with the bid section code as uniqueId.
        String mUrl = DomainManager.getApiUrl(AppConstant.LIVEBIDUPFILESTATUS + "?uniqueId=" + bidSectionCode);
        Log.d("获取文件状态地址", "" + mUrl);
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url(mUrl)
                .method(HttpMethod.HttpGet).body(RequestBody.create(ContentType.JSON, ""))
                .tag("getBidFileStatus").async(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        if (!response.isSuccessful() || response == null) {
                            return;
                        }
                        try {
                            Log.d("获取文件状态返回", response.content);
                            BidFileStatusBean bidFileStatusBean = JsonUtils.parseObject(response.getBodyString(), BidFileStatusBean.class);
                            if (bidFileStatusBean == null || bidFileStatusBean.getData() == null) {
                                return;
                            }
                            BidFileStatusBean.DataBean statusDataBean = bidFileStatusBean.getData();
                            if (statusDataBean != null) {
                                decrypted = statusDataBean.isDecryptionStatus();
                                fileUploaded = statusDataBean.isFileUploadStatus();
                                // The stage name is recorded only here, after a successful
                                // response, so a failed file-status request is retried on the next
                                // poll.
                                lastMenuName = dataBean.getBidMenu().getMenuName();
                                String times = DateUtils.formatMinuteSecond(dataBean.getWaitingTime());
                                dragView.setVisibility(View.VISIBLE);
                                yyDragView.setVisibility(View.GONE);
                                // An empty waiting time hides the decryption panel and lets the
                                // countdown end on its first tick, the same way as in the
                                // objection branch.
                                if (StringUtils2.isEmpty(times)) {
                                    times = "00:00";
                                    dragView.setVisibility(View.GONE);
                                }
                                Log.d("解密返回的分秒", times.split(":")[0] + "::" + times.split(":")[1]);
                                minutes = Long.parseLong(times.split(":")[0]);
                                seconds = Long.parseLong(times.split(":")[1]);
                                // Stops any objection ticks before the decryption ticks start,
                                // because both use the same fields.
                                timerHandler.removeMessages(3);
                                timerHandler.sendEmptyMessageDelayed(1, 1000);
                            }
                        } catch (Exception e) {
                            Log.d("获取文件状态返回", "出错");
                        }
                    }
                }).build();
        request.execute();
    }

    private void showNoticeDialog(BidStatusBean.DataBean dataBean) {
        // Maps the stage name to the dialog text. "开标准备" shows nothing, and an unlisted stage
        // shows a dialog with empty text. The "唱标" and "结束异议" stages also hide their countdown
        // panels.
        String noticeType = dataBean.getBidMenu().getMenuName();
        String noticeMsg = "";
        if (noticeType.equals("开标准备")) {
            return;
        }
        if (noticeType.equals("公布投标人")) {
            noticeMsg = "主持人开启公布投标人步骤";
        } else if (noticeType.equals("投标人解密")) {
            noticeMsg = "主持人开启解密倒计时\n请赶快解密";
        } else if (noticeType.equals("唱标")) {
            noticeMsg = "解密截止时间已到\n主持人开启唱标环节";
            dragView.setVisibility(View.GONE);
        } else if (noticeType.equals("开启异议")) {
            noticeMsg = "主持人开启异议环节\n如有异议请到电脑端进行操作";
        } else if (noticeType.equals("结束异议")) {
            noticeMsg = "异议结束";
            yyDragView.setVisibility(View.GONE);
        } else if (noticeType.equals("开启结束")) {
            noticeMsg = "主持人开启开标结束环节";
        } else if (noticeType.equals("开标结束")) {
            noticeMsg = "本次开标结束";
        }
        // On confirm, the stages "投标人解密" and "开标结束" close the activity after cancelling; every
        // other choice only cancels the dialog.
        noticeDialog = new LiveNoticeCenterDialog(LiveActivity.this, noticeMsg, noticeType, new LiveNoticeCenterDialog.LiveNoticeListener() {
            @Override
            public void onResult(Dialog dialog, boolean confirm, String noticeType) {
                // A click that comes too soon after the previous one returns here without
                // cancelling the dialog.
                if (FastClick.isFastClick()) return;
                if (confirm) {
                    if (noticeType.equals("投标人解密") || noticeType.equals("开标结束")) {
                        dialog.cancel();
                        closeActivity();
                    } else if (noticeType.equals("开启异议")) {
                        dialog.cancel();
                    } else {
                        dialog.cancel();
                    }
                } else {
                    dialog.cancel();
                }
                dialog.cancel();
            }
        });
        noticeDialog.show();
    }

    /**
     * 关闭当前页面
     */
    private void closeActivity() {
        // Every close path goes through here, which only calls finish.
        finish();
    }

    private void initErrorView() {
        errorView = findViewById(R.id.lib_webview_component_fragment_errorview);
        errorView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view's click retries by reloading the current page, as long as the
                // controller exists.
                if (null != webController)
                    webController.reload();
            }
        });
    }

    private void initLoadingView() {
        loadingView = findViewById(R.id.lib_webview_component_fragment_loading);
        // Uses the requested orientation, not the actual one: a landscape request gets a 40×34 dp
        // loader with a 16 dp bottom margin, otherwise only a 60 dp margin is set.
        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            //横屏
            loadingView.setSize(DevicesUtils.dp2px(AppContextHolder.getContext(), 40), DevicesUtils.dp2px(AppContextHolder.getContext(), 34));
            loadingView.setBottomMargin(DevicesUtils.dp2px(AppContextHolder.getContext(), 16));
        } else {
            loadingView.setBottomMargin(DevicesUtils.dp2px(AppContextHolder.getContext(), 60));
        }

    }

    private class LivePageListener extends UriInterceptor {
        /**
         * The URL of the most recently finished page, readable through getUrl.
         */
        private String url;

        public String getUrl() {
            return this.url;
        }

        @Override
        public void onPageStarted(WebViewService controller, Uri uri) {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebViewService controller, Uri uri) {
            // Only after the first finished page is the orientation lock released, 1.2 s later, so
            // the device can rotate freely from then on.
            if (firstPageLoad) {
                firstPageLoad = false;
                AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }, 1200);
            }

            actionContainer.setVisibility(View.VISIBLE);
            this.url = uri.toString();
            // The loader is hidden on a 10 ms post rather than directly in the callback.
            AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            }, 10);
            //获取cookie数据
            String cookie = CookieManager.getInstance().getCookie(uri.toString());
            //设置用户名称
            setUserNickname(cookie);
        }
    }

    /**
     * Read and cleared by LivePageListener.onPageFinished; true until the first page finishes.
     */
    private boolean firstPageLoad = true;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_toolbar_iv_back:
                // The back icon does not leave the page: it forces portrait and, after 1.2 s,
                // returns the orientation to unspecified.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }, 1200);
                break;
            case R.id.app_live_drag_do:
                // The button's current text is the state. "去解密" closes the activity; any other
                // text only hides the panel.
                if (dragButton.getText().toString().equals("去解密")) {
                    closeActivity();
                } else {
                    dragView.setVisibility(View.GONE);
                }
                break;
            case R.id.app_live_yy_drag_ll:
                // The toast and the analytics count happen only when the drag view reports a click
                // rather than a drag.
                boolean clicked = yyDragView.isClickAction();
                if (clicked) {
                    //统计用户点击事件
                    UMengManager.getInstance().addClickSuccessNumber("btn_my_bid_opening_objection_window");
                    ToastUtils.show(this, "如有异议请到电脑端进行操作", false);
                }
                break;
            case quatetix.saas.R.id.home:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 检测屏幕的方向：纵向或横向
        Logger.info(LogModule.WEBVIEW, "直播横竖屏切换[%s]", getRequestedOrientation() + "::" + getResources().getConfiguration().orientation);
        try {
            if (noticeDialog != null) {
                // Lets an open notice dialog recompute its layout for the new configuration.
                noticeDialog.setPrams();
            }
            // In landscape the layout's panel host is hidden, and a fresh overlay is inflated on a
            // 100 ms post. The panel fields are pointed at the overlay's views so the running
            // timers update the visible copy.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (inFullscreen) {
                    fullscreenPending = true;
                }
                //当前为横屏， 在此处添加额外的处理代码
                AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dragBgLayout.setVisibility(View.GONE);
                        homeButton.setVisibility(View.GONE);
                        liveTopBg.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params;
                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);//设置悬浮框的高和宽
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        // Detaches the previous overlay so repeated landscape switches do not
                        // stack copies.
                        if (includeView != null && includeView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) includeView.getParent()).removeView(includeView);
                        }
                        includeView = inflater.inflate(R.layout.activity_live_drag_include, null);
                        addContentView(includeView, params);
                        dragTitle = includeView.findViewById(R.id.app_live_drag_title);
                        dragTime = includeView.findViewById(R.id.app_live_drag_time);
                        dragButton = includeView.findViewById(R.id.app_live_drag_do);
                        dragView = includeView.findViewById(R.id.app_live_drag_ll);
                        // Same rule as the layout button in onClick, but here the clicked button
                        // itself is hidden.
                        dragButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dragButton.getText().toString().equals("去解密")) {
                                    closeActivity();
                                } else {
                                    v.setVisibility(View.GONE);
                                }
                            }
                        });

                        yyDragView = includeView.findViewById(R.id.app_live_yy_drag_ll);
                        yyDragTitle = includeView.findViewById(R.id.app_live_yy_drag_title);
                        yyDragTime = includeView.findViewById(R.id.app_live_yy_drag_time);
                        yyDragView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean clicked = yyDragView.isClickAction();
                                if (clicked) {
                                    //统计用户点击事件
                                    UMengManager.getInstance().addClickSuccessNumber("btn_my_bid_opening_objection_window");
                                    ToastUtils.show(LiveActivity.this, "如有异议请到电脑端进行操作", false);
                                }
                            }
                        });

                        // Visibility is rebuilt from the recorded stage, because the new overlay
                        // views start in their inflated state.
                        if (lastMenuName.equals("投标人解密")) {
                            dragView.setVisibility(View.VISIBLE);
                            yyDragView.setVisibility(View.GONE);
                        } else if (lastMenuName.equals("开启异议")) {
                            dragView.setVisibility(View.GONE);
                            yyDragView.setVisibility(View.VISIBLE);
                        }
                        // Both panels hide once minutes reaches zero. For example, with 0 min 30 s
                        // left, minutes is 0 and neither panel shows.
                        if (minutes <= 0) {
                            dragView.setVisibility(View.GONE);
                            yyDragView.setVisibility(View.GONE);
                        }
                    }
                }, 100);
            } else {
                if (fullscreenPending) {
                    fullscreenPending = false;
                }
                // Portrait restores the layout's panel host and hides the overlay, then looks the
                // layout views up again so the timers and onClick act on them instead of the
                // overlay's copies.
                dragBgLayout.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.VISIBLE);
                liveTopBg.setVisibility(View.GONE);
                dragView.bringToFront();
                if (includeView != null) {
                    includeView.setVisibility(View.GONE);
                }

                dragBgLayout = findViewById(R.id.app_live_drag_bg_rl);
                dragTitle = findViewById(R.id.app_live_drag_title);
                dragTime = findViewById(R.id.app_live_drag_time);
                dragButton = findViewById(R.id.app_live_drag_do);
                dragView = findViewById(R.id.app_live_drag_ll);
                dragButton.setOnClickListener(this);

                yyDragView = findViewById(R.id.app_live_yy_drag_ll);
                yyDragTitle = findViewById(R.id.app_live_yy_drag_title);
                yyDragTime = findViewById(R.id.app_live_yy_drag_time);
                yyDragView.setOnClickListener(this);
                // Uses the same stage and zero-minute rules as the landscape branch, applied to
                // the layout panels.
                if (lastMenuName.equals("投标人解密")) {
                    dragView.setVisibility(View.VISIBLE);
                    yyDragView.setVisibility(View.GONE);
                } else if (lastMenuName.equals("开启异议")) {
                    dragView.setVisibility(View.GONE);
                    yyDragView.setVisibility(View.VISIBLE);
                }
                if (minutes <= 0) {
                    dragView.setVisibility(View.GONE);
                    yyDragView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any exception during the switch is only logged, leaving the panels as they were.
            Logger.info(LogModule.WEBVIEW, "直播横竖屏切换[%s]", "报错");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("返回刷新", "刷新");
    }

    /**
     * 设置用户名称
     */
    private void setUserNickname(String cookie) {
        // The company name from the user session is URL-encoded and sent as the nickname to the
        // "/set-nickname" path under the loaded page URL.
        String nickName = UserSession.getUserCompany();
        String mUrl = pageUrl + "/set-nickname?" + "nickname" + "=" + Uri.encode(nickName);
        Log.d("设置用户名称请求地址", "" + mUrl);
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url(mUrl)
                .method(HttpMethod.HttpGet).body(RequestBody.create(ContentType.JSON, ""))
                .tag("setUserName").useHeader(true).header("cookie", "" + cookie).async(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        if (!response.isSuccessful() || response == null) {
                            return;
                        }
                        try {
                            // The response is only logged; nothing on the page depends on it.
                            Log.d("设置用户名称返回数据", response.content);
                        } catch (Exception e) {
                            Log.d("设置用户名称报错", "出错");
                        }
                    }
                }).build();
        request.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removes every pending tick and poll so no callback touches views after destruction.
            timerHandler.removeCallbacksAndMessages(null);
            // The controller is torn down one second later on the shared main handler rather than
            // inside onDestroy.
            AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webController.onControllerDestroy();
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * customView is non-null exactly while fullscreen video is shown; these three fields are set
     * in enterFullscreen and cleared in exitFullscreen.
     */
    private FullscreenHolder fullscreenHolder;
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;

    private void enterFullscreen(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        // When a video is already fullscreen, the new request is refused by telling its callback
        // at once that the view is hidden.
        if (this.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }

        // Hides the status bar, forces landscape and hides the web view, then puts the video
        // inside a black holder on the decor view so it covers the whole window.
        setFullscreenFlags(false);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        webView.setVisibility(View.INVISIBLE);

        FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView();
        this.fullscreenHolder = new FullscreenHolder(this);
        this.fullscreenHolder.addView(view);
        frameLayout.addView(this.fullscreenHolder);

        this.customView = view;

        this.customViewCallback = customViewCallback;
    }

    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context context) {
            super(context);
            // The holder's black background fills the letterbox areas, and returning true from
            // onTouchEvent keeps touches from reaching the views beneath.
            this.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    private void exitFullscreen() {
        // Does nothing unless a video is fullscreen, which makes repeated hide calls and back
        // presses harmless.
        if (this.customView == null) {
            return;
        }

        setFullscreenFlags(true);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView();
        frameLayout.removeView(this.fullscreenHolder);
        this.fullscreenHolder = null;
        this.customView = null;

        // The web content is told that the view is hidden only after the holder has been removed,
        // and then the web view is shown again.
        this.customViewCallback.onCustomViewHidden();

        this.webView.setVisibility(View.VISIBLE);
    }

    private void setFullscreenFlags(boolean showSystemBars) {
        // The FLAG_FULLSCREEN mask limits the change to that bit: false sets it to hide the status
        // bar, true clears it.
        int flags = showSystemBars ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window window = this.getWindow();
        window.setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        //退出全屏播放页面
        if (this.customView != null) {
            this.exitFullscreen();
        } else {
            super.onBackPressed();
        }
    }
}
