/*
 * Builds the "mine" profile tab: a header with name, hint lines and avatar, plus three menu lists
 * whose items open H5 pages through the web view launcher. initData is the entry point and runs
 * again from onResume through refresh. With no auth token it shows a fixed logged-out state. With
 * a token it fetches the user record, may check the license number with a second request, and then
 * lets applyUserInfo fill the header, avatar, session values and menus. Taps made while logged out
 * save the target in pendingUrl and open the login page; the next onResume opens that target once,
 * after role checks where needed.
 */
package com.gardevik.appproduct.frament;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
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
import cn.talrolor.lib.util.dialog.HintCenterDialog;
import cn.talrolor.lib.util.dialog.LoginCenterDialog;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.DialogHelper;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.widget.loading.LoadingView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.gardevik.appproduct.adapter.MineAdpter;
import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.model.OutApplyEvent;
import com.gardevik.appproduct.model.TabType;
import com.gardevik.appproduct.model.bean.MineBean;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import quatetix.saas.R;

/**
 * 我的页面
 */
public class MineFrament extends BaseFragment implements View.OnClickListener {

    /**
     * Header rows for the CA certificate and company seal entries; initView assigns them but the
     * shown code does not set their text.
     */
    private TextView caText,stampText;
    /**
     * One list per menu group. Play items open their URL directly, while basic and hand items go
     * through onMenuItemClick.
     */
    private SwipeRecyclerView basicRecycler;
    private SwipeRecyclerView playRecycler;
    private SwipeRecyclerView handRecycler;
    private TextView contentText;

    /**
     * Backing lists shared with the adapters below, refilled in place by initData and fillMenus.
     */
    private List<MineBean> basicItems;
    private List<MineBean> playItems;
    private List<MineBean> handItems;

    /**
     * These stay null until the first setupAdapters call after the view is built; setupAdapters
     * uses null to decide between creating an adapter and just notifying it.
     */
    private MineAdpter basicAdapter;
    private MineAdpter playAdapter;
    private MineAdpter handAdapter;

    /**
     * The login, team, stamp and CA rows get this fragment as click listener in initView, and
     * onClick dispatches on their view ids.
     */
    private LinearLayout loginLayout, teamLayout, stampLayout, caLayout,managerLayout;
    private RelativeLayout settingLayout, playLayout, basicLayout, topLayout, defaultButtonLayout;

    /**
     * Container whose top margin applyUserInfo switches between 0 and 13 dp, depending on which
     * header lines are shown.
     */
    private LinearLayout topContainer;

    private TextView nameText, loginHintText, realNameText, realNameTopText, teamText;

    private ImageView avatarImage;
    private TextView avatarText;

    /**
     * Declared but never assigned in the shown code.
     */
    private LoginCenterDialog loginDialog;

    /**
     * Auth token cached by initData. Click handlers and onResume read it to tell logged-in from
     * logged-out, so it is only as fresh as the last refresh.
     */
    private String token;
    private int pageNumber = 1;
    private LoadingView loadingView;
    private NestedScrollView scrollView;
    /**
     * Set to true when the view is built and to false when an OutApplyEvent arrives.
     */
    private boolean active;
    boolean loaded;

    /**
     * Last real name and company name taken from the user record; both are reset to empty in the
     * logged-out branch of initData.
     */
    private String realName = "", companyName = "";
    /**
     * Kept in a field so the dialog's own result callback can cancel it.
     */
    private HintCenterDialog hintDialog;
    /**
     * URL the user asked for while logged out. onResume opens it once after login and then always
     * resets it to empty.
     */
    public String pendingUrl = "";

    /**
     * Role code from the user record's subType. 3 adds the leave entry to the menu, 2 selects the
     * unit-style header, and 1 selects a text avatar made from the real name.
     */
    private Integer subType;

    /**
     * Pairs with the register call in initView, so every rebuilt view registers exactly once;
     * EventBus rejects registering a subscriber that is already registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initView(View v) {
        // Registers for OutApplyEvent, which is delivered to onReceiveExpertEvent until
        // onDestroyView unregisters it.
        EventBus.getDefault().register(this);
        active = true;
        loadingView = v.findViewById(R.id.italic);
        scrollView = (NestedScrollView) v.findViewById(cn.talrolor.lib.util.R.id.scroll);

        avatarImage = v.findViewById(com.gardevik.xzhyz.R.id.app_mian_head_icon);
        avatarText = v.findViewById(com.gardevik.xzhyz.R.id.app_mian_head_icon_tv);

        loginLayout = (LinearLayout) v.findViewById(com.gardevik.xzhyz.R.id.mine_top_login_ll);// 登录
        topLayout = (RelativeLayout) v.findViewById(com.gardevik.xzhyz.R.id.mine_top_rl);// 顶部

        // Resets the scroll position to the top each time the view is created.
        scrollView.fullScroll(NestedScrollView.FOCUS_UP);

        topContainer = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_top_ll);
        managerLayout = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_manager_ll);
        teamLayout = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_team_ll);// 团队
        caLayout = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_ca_ll);// CA
        stampLayout = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_stamp_ll);// 印章
        realNameTopText = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_real_name_top_tv);
        teamText = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_team_tv);
        caText = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_ca_tv);
        stampText = v.findViewById(com.gardevik.xzhyz.R.id.app_mine_stamp_tv);


        nameText = (TextView) v.findViewById(com.gardevik.xzhyz.R.id.app_mine_name);// 用户名字
        loginHintText = (TextView) v.findViewById(com.gardevik.xzhyz.R.id.app_mian_login);// 登录提示
        realNameText = (TextView) v.findViewById(com.gardevik.xzhyz.R.id.app_mine_real_tv);// 真实姓名

        // These three layouts are only hidden by initData and loadUserInfo; the shown code never
        // makes basicLayout or defaultButtonLayout visible again.
        defaultButtonLayout =  v.findViewById(R.id.default_activity_button);
        playLayout = (RelativeLayout) v.findViewById(com.gardevik.xzhyz.R.id.play_rl);
        basicLayout = (RelativeLayout) v.findViewById(com.gardevik.xzhyz.R.id.basic_rl);

        settingLayout = (RelativeLayout) v.findViewById(com.gardevik.xzhyz.R.id.app_mine_setting_ll);// 设置


        loginLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        teamLayout.setOnClickListener(this);
        stampLayout.setOnClickListener(this);
        caLayout.setOnClickListener(this);

        basicRecycler = (SwipeRecyclerView) v.findViewById(com.gardevik.xzhyz.R.id.app_mine_basic_rv);
        basicRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        playRecycler = (SwipeRecyclerView) v.findViewById(com.gardevik.xzhyz.R.id.app_mine_play_rv);
        playRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        handRecycler = (SwipeRecyclerView) v.findViewById(com.gardevik.xzhyz.R.id.app_mine_hand_rv);
        handRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        contentText = v.findViewById(R.id.activity_chooser_view_content);

        // The lists are created once per view and handed to that view's adapters by reference, so
        // later code must clear and refill them in place, never reassign them, or
        // notifyDataSetChanged would show stale items.
        basicItems = new ArrayList<MineBean>();
        playItems = new ArrayList<MineBean>();
        handItems = new ArrayList<MineBean>();
        // Nulling the adapters makes the next setupAdapters call attach fresh adapters to this
        // view's new recyclers instead of notifying ones bound to a destroyed view.
        basicAdapter = null;
        playAdapter = null;
        handAdapter = null;

    }

    //专家退出成功
    @Subscribe
    public void onReceiveExpertEvent(final OutApplyEvent event) {
        // Posts the confirmation dialog on the main handler 500 ms later rather than showing it
        // inside the event delivery. Any exception is only printed.
        try {
            Log.d("我的页面", "退出申请");
            active = false;
            AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String title = "您已成功退出所有行业";
                    String content = "从市综合专家库中退出，账号将被交易中心禁用。如有疑问请致电:010-12345678";
                    String cancel = "1";
                    DialogHelper.getInstance().showDialog(title, content, cancel);
                }
            },500);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Public hook that reruns initData. onResume calls it first, so the token and menus are
     * current before pendingUrl is handled.
     */
    public void refresh() {
        Log.d("我的页面", "页面刷新");
        initData();
    }

    /**
     * Depends on the views and lists assigned in initView. An empty token selects the logged-out
     * layout; otherwise loadUserInfo runs asynchronously and finishes the header later.
     */
    @Override
    protected void initData() {
        token = UserSession.getAuthToken();
        try {
            if (StringUtils2.isEmpty(token)) {
                // Logged-out state: only the play group is shown, holding three fixed entries
                // (notifications, help, about).
                managerLayout.setVisibility(View.GONE);
                basicLayout.setVisibility(View.GONE);
                defaultButtonLayout.setVisibility(View.GONE);
                managerLayout.setVisibility(View.GONE);
                basicItems.clear();
                playItems.clear();
                handItems.clear();
                playItems.add(new MineBean("新消息通知", com.gardevik.xzhyz.R.drawable.app_mine_tz_icon, DomainManager.getH5Url(AppConstant.S_MESSAGE)));
                playItems.add(new MineBean("帮助中心", com.gardevik.xzhyz.R.drawable.app_mine_bz_icon, DomainManager.getH5Url(AppConstant.S_HELP)));
                playItems.add(new MineBean("关于我们", com.gardevik.xzhyz.R.drawable.app_mine_gy_icon, DomainManager.getH5Url(AppConstant.S_ABOUT)));
                playLayout.setVisibility(View.VISIBLE);
                // setupAdapters is called only after the lists are refilled, so a notify shows the
                // new items.
                setupAdapters();

                // The logged-out header has a single name line and a hint, so the top margin is 0.
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topContainer.getLayoutParams();
                linearParams.setMargins(0, 0, 0,0);
                topContainer.setLayoutParams(linearParams);

                nameText.setText("点击登录");
                loginHintText.setText("登录后开启更多功能");
                loginHintText.setVisibility(View.VISIBLE);
                realNameText.setVisibility(View.GONE);
                realNameTopText.setVisibility(View.GONE);
                // Shows the default header drawable, which also hides the text avatar.
                loadAvatar(com.gardevik.xzhyz.R.drawable.app_mine_header_new_icon);
                realName = "";
                companyName = "";
                // Clears the stored phone, name, role and company, so nothing from the previous
                // user remains in UserSession.
                UserSession.setUserPhone("");
                UserSession.setUserName("");
                UserSession.setUserRole("");
                UserSession.setUserCompany("");

            } else {
                loadUserInfo();
            }
        }catch (Exception e){
            Logger.info(LogModule.HOME, "我的页面刷新报错");

        }

    }

    /**
     * Refills the play list for a logged-in user, leaving basic and hand empty. subType 3 puts the
     * leave entry first, giving four items; any other value, including null, gives the same three
     * entries as the logged-out view.
     */
    private void fillMenus(boolean changeJoin,Integer subType,String realName) {
        basicItems.clear();
        playItems.clear();
        handItems.clear();
        // The null check comes first because comparing a null Integer with == 3 would unbox it and
        // throw.
        if (subType != null){
            if (subType == 3){
                playItems.add(new MineBean("专家请假", com.gardevik.xzhyz.R.drawable.app_mine_qj_icon, DomainManager.getH5Url(AppConstant.PATH_LEAVE)));
            }
        }
        playItems.add(new MineBean("新消息通知", com.gardevik.xzhyz.R.drawable.app_mine_tz_icon, DomainManager.getH5Url(AppConstant.S_MESSAGE)));
        playItems.add(new MineBean("帮助中心", com.gardevik.xzhyz.R.drawable.app_mine_bz_icon, DomainManager.getH5Url(AppConstant.S_HELP)));
        playItems.add(new MineBean("关于我们", com.gardevik.xzhyz.R.drawable.app_mine_gy_icon, DomainManager.getH5Url(AppConstant.S_ABOUT)));
    }

    /**
     * Returns early while getIsExecute() reports true, so a tap during that state does nothing.
     */
    @Override
    public void onClick(View v) {
        if (getIsExecute()){
            return;
        }
        switch (v.getId()) {
            case com.gardevik.xzhyz.R.id.mine_top_login_ll:// 顶部 - 点击登录
                // Goes through openMineUrl, which sends a logged-out user to login first and
                // remembers this URL.
                openMineUrl(DomainManager.getH5Url(AppConstant.MINEINFO), "我的-顶部");
                break;
            case com.gardevik.xzhyz.R.id.app_mine_ca_ll:
            {
                // CA, stamp and team go through openPath, which checks HomeActivity.isNet first;
                // the setting row opens without that check.
                UMengManager.getInstance().addClickSuccessNumber("btn_CA_my_CA");
                openPath(AppConstant.PATH_CA);
                break;
            }
            case com.gardevik.xzhyz.R.id.app_mine_setting_ll:
                String url = DomainManager.getH5Url(AppConstant.PATH_SETTING);
                WebViewRegistry.getLauncher().openUrl(getActivity(), url);
                break;
            case com.gardevik.xzhyz.R.id.app_mine_stamp_ll:
                UMengManager.getInstance().addClickSuccessNumber("btn_company_seal_management");
                openPath(AppConstant.PATH_STAMP);
                break;
            case com.gardevik.xzhyz.R.id.app_mine_team_ll:
                openPath(AppConstant.PATH_TEAM);
                break;
            default:
                break;
        }
    }

    /**
     * Turns an H5 path into a full URL and opens it. When HomeActivity.isNet is false it shows a
     * toast and returns; exceptions are only printed.
     */
    private void openPath(String path){
        try {
            if (!HomeActivity.isNet){
                ToastUtils.showToast(getActivity(),"网络不可用，请检查网络",false);
                return;
            }
            WebViewRegistry.getLauncher().openUrl(getActivity(), DomainManager.getH5Url(path));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Second request in the logged-in flow. It queries whether the legal name behind the license
     * number has changed, then always calls applyUserInfo with the original user record. If the
     * response cannot be parsed, the flag stays false and the new name stays empty.
     */
    private void verifyCompanyName(String companyName, final JSONObject data) {
        final String url_path = "/compauth/verifyCompanyName";
        // The value is appended to the query string as it is, with no encoding step.
        String url = DomainManager.getApiUrl(url_path + "?licenseNumber=" + companyName);
        Logger.info(LogModule.HOME, "我的信息是否变更返回接口:%s", url + "");
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url(url)
            .method(HttpMethod.HttpGet)
            .body(RequestBody.create(ContentType.JSON, ""))
            .tag("isVerify")
            .showLoading(true)
            .callback(new HttpCallback() {
                @Override
                public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                    super.onResponse(request, response);
                    // The loading view is hidden here and again in applyUserInfo, so it is cleared
                    // even if applyUserInfo fails early.
                    loadingView.setVisibility(View.GONE);
                    boolean isLegalNameChange = false ;
                    String newCompanyName = "";
                    try {
                        Logger.info(LogModule.HOME, "我的信息是否变更返回数据:%s", response.getBody() + "");
                        JSONObject rsp = JSON.parseObject(response.getBody());
                        if (rsp != null) {
                            JSONObject dataIsChange = rsp.getJSONObject("data");
                            if (data != null) {
                                isLegalNameChange = dataIsChange.getBooleanValue("isLegalNameChange");
                                newCompanyName = dataIsChange.getString("legalName");

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs outside the try, so it is reached whether parsing succeeded or threw.
                    applyUserInfo(data, isLegalNameChange, newCompanyName);
                }
            })
            .build();
        request.send();
    }

    /**
     * Shows the loading view and requests the user record by the stored user id. A successful
     * response with a data object hands off to verifyCompanyName when it has a licenseNumber, and
     * to applyUserInfo otherwise.
     */
    private void loadUserInfo() {
        loadingView.setVisibility(View.VISIBLE);
        String url = DomainManager.getApiUrl(AppConstant.USERCOMMON + "?userId=" + UserSession.getUserId());
        Logger.info(LogModule.HOME, "我的信息返回接口:%s", url + "::");
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url(url)
            .method(HttpMethod.HttpGet)
            .body(RequestBody.create(ContentType.JSON, ""))
            .tag("goUserInfo")
            .showLoading(true)
            .callback(new HttpCallback() {
                @Override
                public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                    super.onResponse(request, response);
                    try {
                        Logger.info(LogModule.HOME, "我的信息返回数据:%s", response.getBody() + "");
                        final HttpResponse httpResponse = response;
                        // Only this path returns. A failed response, missing data, or an exception
                        // thrown before the return falls through to the fallback layout below.
                        if (httpResponse.isSuccess()) {
                            String json = response.getBody();
                            JSONObject rsp = JSON.parseObject(json);
                            if (rsp != null) {
                                JSONObject data = rsp.getJSONObject("data");
                                if (data != null) {
                                    String companyName = data.getString("licenseNumber");
                                    if (companyName != null && !StringUtils2.isEmpty(companyName)) {
                                        verifyCompanyName(companyName, data);
                                    } else {
                                        // Without a license number there is nothing to verify, so
                                        // the flag is false and no replacement name is given.
                                        applyUserInfo(data, false, "");
                                    }
                                    // Returning here skips the fallback, which would otherwise
                                    // hide the play menu that applyUserInfo has just made visible.
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // ignored; falls back to the default layout below
                    }
                    // Fallback for any unusable response: all menu groups are hidden and the
                    // default avatar is shown.
                    playLayout.setVisibility(View.GONE);
                    basicLayout.setVisibility(View.GONE);
                    defaultButtonLayout.setVisibility(View.GONE);
                    loadAvatar(com.gardevik.xzhyz.R.drawable.app_mine_header_new_icon);
                    loadingView.setVisibility(View.GONE);
                }
            })
            .build();
        request.send();
    }

    /**
     * Applies one user record to the screen and the session. It stores the name-change flag, saves
     * the raw JSON for openIfAuthenticated, fills the menus, then sets header text, margins and
     * avatar. When isLegalNameChange is true, the stored company name is treated as unconfirmed.
     */
    private void applyUserInfo(JSONObject data,boolean isLegalNameChange ,String newCompanyName) {

        loadingView.setVisibility(View.GONE);
        Log.d("我的信息是否变更",isLegalNameChange+":");
        SharedPrefs.getInstance(getActivity()).putBoolean("isLegalNameChange", isLegalNameChange);
        // Defaults realName to an empty string, so the length and substring calls below cannot
        // receive null.
        realName = data.getString("realName") != null ? data.getString("realName") : "";
        String photoUrl = data.getString("photoUrl");
        companyName = data.getString("companyName");
        String phone = data.getString("telephone");
        subType = data.getInteger("subType");
        Integer changeJoinUnit = data.getInteger("changeJoinUnit");

        // Saves the whole record; openIfAuthenticated later parses it again to read realName and
        // companyName.
        UserSession.setUserInfo(data.toString());
        showMenus(subType, realName, companyName ,changeJoinUnit);
        UserSession.setUserRole(subType == null ? "" : subType.toString());

        // Resets the top margin to 0 first; each branch below then sets the margin it needs.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) topContainer.getLayoutParams();
        linearParams.setMargins(0, 0, 0,0);
        topContainer.setLayoutParams(linearParams);

        String name = realName;
        if (subType != null && subType == 2) {//单位类型（1、经办人 2、单位）
            String hint;
            // The company name is shown only if it exists and has not changed. Otherwise the
            // header asks the user to complete unit certification.
            if (!StringUtils2.isEmpty(companyName) && !isLegalNameChange) {
                linearParams.setMargins(0, DevicesUtils.dp2px(AppContextHolder.getContext(), 13), 0,0);
                topContainer.setLayoutParams(linearParams);
                hint = companyName ;
                // Example: a 15-character name keeps its full text but sets the margin back to 0,
                // since it may need more room. A 25-character name is also cut to its first 19
                // characters plus "...". A name of 10 characters or fewer keeps the 13 dp margin.
                if (companyName.length() > 10) {
                    if (companyName.length() > 19) {
                        hint = companyName.substring(0, 19) + "...";
                    }
                    linearParams.setMargins(0, 0, 0,0);
                    topContainer.setLayoutParams(linearParams);
                }
                UserSession.setUserCompany(companyName);
                realNameTopText.setVisibility(View.GONE);
                loginHintText.setVisibility(View.GONE);
                realNameText.setVisibility(View.GONE);
            } else {
                hint = "进行单位认证";
                realNameText.setVisibility(View.GONE);
                realNameTopText.setVisibility(View.GONE);
                loginHintText.setVisibility(View.VISIBLE);
                loginHintText.setText("完成单位认证，开启更多管理功能");
            }
            nameText.setText(hint);
            UserSession.setUserName(realName);
        } else {
            // Both branches cut a long real name the same way. For example, a 12-character name
            // shows its first 8 characters plus "...".
            if (StringUtils2.isEmpty(companyName)) {
                if (realName.length() > 8) {
                    name = realName.substring(0, 8) + "...";
                }
                realNameText.setVisibility(View.GONE);
                realNameTopText.setVisibility(View.GONE);
                loginHintText.setVisibility(View.GONE);
            } else {
                if (realName.length() > 8) {
                    name = realName.substring(0, 8) + "...";
                }
                UserSession.setUserCompany(companyName);
                realNameText.setVisibility(View.GONE);
                realNameTopText.setVisibility(View.GONE);
                loginHintText.setVisibility(View.GONE);
                // Prefers the changed legal name from verifyCompanyName when one was returned;
                // loginHintText remains gone in this branch.
                if (StringUtils2.isEmpty(newCompanyName)){
                    loginHintText.setText(companyName);
                }else {
                    loginHintText.setText(newCompanyName);
                }


            }

            // The non-unit header always gets the 13 dp top margin, whatever the name length.
            linearParams.setMargins(0, DevicesUtils.dp2px(AppContextHolder.getContext(), 13), 0,0);
            topContainer.setLayoutParams(linearParams);
            nameText.setText(name);
            UserSession.setUserName(realName);
        }
        // Writes an empty string when the phone is missing, so no earlier user's phone is kept.
        if (!StringUtils2.isEmpty(phone)) {
            UserSession.setUserPhone(phone);
        } else {
            UserSession.setUserPhone("");
        }

        // With no photo, a text avatar is used only when there is a real name. A unit user with a
        // confirmed company shows the company's first character, subType 1 shows the real name's
        // first character, and every other case falls back to the default drawable.
        if (photoUrl == null || StringUtils2.isEmpty(photoUrl)) {
            if (StringUtils2.isEmpty(realName)) {
                loadAvatar(com.gardevik.xzhyz.R.drawable.app_mine_header_new_icon);
            } else {
                avatarText.setVisibility(View.VISIBLE);
                avatarImage.setVisibility(View.GONE);
                if (subType != null && subType == 2 && !StringUtils2.isEmpty(companyName) && !isLegalNameChange) {
                    // Safe to take one character because the condition above already required a
                    // non-empty company name.
                    String title = companyName.substring(0, 1);
                    avatarText.setText(title);
                } else {
                    if (subType != null && subType == 1) {
                        String title = realName.substring(0, 1);
                        avatarText.setText(title);
                        avatarText.setVisibility(View.VISIBLE);
                        avatarImage.setVisibility(View.GONE);
                    } else {
                        loadAvatar(com.gardevik.xzhyz.R.drawable.app_mine_header_new_icon);
                    }
                }

            }
        } else {
            // A value containing "base64" goes to Glide unchanged; any other value is treated as a
            // path and prefixed with DomainManager.HUIHOST.
            if (photoUrl.contains("base64")) {
                loadAvatar(photoUrl);
            } else {
                loadAvatar(DomainManager.HUIHOST + photoUrl);
            }
        }
    }

    /**
     * Makes the play group visible, refills the lists through fillMenus, and binds or notifies the
     * adapters. Only subType affects the result; the other arguments are not read here.
     */
    private void showMenus(Integer subType, String realName, String companyName ,Integer type) {
        playLayout.setVisibility(View.VISIBLE);
        fillMenus(true ,subType, realName);
        setupAdapters();
    }

    /**
     * Accepts a drawable id or a URL string for Glide, crops it to a circle, and hides the text
     * avatar so only one avatar view is visible.
     */
    private void loadAvatar(Object url) {
        avatarText.setVisibility(View.GONE);
        avatarImage.setVisibility(View.VISIBLE);
        Glide.with(getActivity())
            .load(url)
            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
            .into(avatarImage);
    }

    /**
     * Each adapter is built on the first call after the view is created and only notified after that. The item
     * listeners are set again on every call and replace the earlier ones.
     */
    private void setupAdapters() {
        // Each group is handled on its own. After initView, the first call binds all three
        // adapters to their recyclers; later calls reuse them.
        if (basicAdapter == null) {
            basicAdapter = new MineAdpter(getActivity(), basicItems);
            basicRecycler.setAdapter(basicAdapter);
        } else {
            basicAdapter.notifyDataSetChanged();
        }
        if (playAdapter == null) {
            playAdapter = new MineAdpter(getActivity(), playItems);
            playRecycler.setAdapter(playAdapter);
        } else {
            playAdapter.notifyDataSetChanged();
        }
        if (handAdapter == null) {
            handAdapter = new MineAdpter(getActivity(), handItems);
            handRecycler.setAdapter(handAdapter);
        } else {
            handAdapter.notifyDataSetChanged();
        }
        // Basic and hand items go through onMenuItemClick for login and permission handling. The
        // play listener below opens the item's URL without checks.
        basicAdapter.setOnItemClickListener(new MineAdpter.MineItemClickListener() {
            @Override
            public void onItemClick(View view, int pos, MineAdpter.MineHolder holder, List<MineBean> data) {
                if (getIsExecute()){
                    return;
                }
                onMenuItemClick(pos, data);
            }
        });
        playAdapter.setOnItemClickListener(new MineAdpter.MineItemClickListener() {
            @Override
            public void onItemClick(View view, int pos, MineAdpter.MineHolder holder, List<MineBean> data) {
                if (getIsExecute()){
                    return;
                }
                WebViewRegistry.getLauncher().openUrl(getActivity(), data.get(pos).getType());
            }
        });
        handAdapter.setOnItemClickListener(new MineAdpter.MineItemClickListener() {
            @Override
            public void onItemClick(View view, int pos, MineAdpter.MineHolder holder, List<MineBean> data) {
                if (getIsExecute()){
                    return;
                }
                onMenuItemClick(pos, data);
            }
        });
    }

    /**
     * Routes a menu tap using the cached token. When logged out, "收藏" opens directly, while any
     * other item is saved in pendingUrl and the login page is opened. When logged in, the deposit
     * and bid-opening entries are checked first, tap counts are recorded for known titles, and
     * then the item's URL opens.
     */
    private void onMenuItemClick(int pos, List<MineBean> data) {
        if (StringUtils2.isEmpty(token)) {
            if (data.get(pos).getTitle().equals("收藏")) {
                WebViewRegistry.getLauncher().openUrl(getActivity(), data.get(pos).getType());
            } else {
                pendingUrl = data.get(pos).getType();
                HomeActivity.currentTabType = TabType.ME;
                UMengManager.getInstance().addLoginSuccessNumber(data.get(pos).getTitle());
                WebViewRegistry.getLauncher().openUrl(getActivity(), DomainManager.getH5LoginUrl());
            }
        } else {
            // The permission check blocks the user if either the real name or company name is
            // empty, or if the role type is 1. `&&` binds tighter than `||`, so the null check
            // applies only to the role test.
            if (data.get(pos).getTitle().equals("保证金") || data.get(pos).getTitle().equals("我的开标")) {
                UMengManager.getInstance().addClickSuccessNumber(data.get(pos).getTitle().equals("保证金") ? "btn_deposit" : "btn_my_bid_opening");
                if (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName()) || getUserRoleType() != null && getUserRoleType() == 1) {
                    showPermissionDialog();
                    return;
                }
            }
            if (data.get(pos).getTitle().equals("订单")) {
                UMengManager.getInstance().addClickSuccessNumber("btn_order");
            }
            if (data.get(pos).getTitle().equals("移动证书使用记录")) {
                UMengManager.getInstance().addClickSuccessNumber("btn_CA_usage_record");
            }
            if (data.get(pos).getTitle().equals("我的审批")){
                HashMap<String,String> map = new HashMap<>();
                map.put("SourcePage","我的审批-待审批列表");
                UMengManager.getInstance().addClickTypeSuccessNumber("btn_apprpval_entry",map);
            }
            WebViewRegistry.getLauncher().openUrl(getActivity(), data.get(pos).getType());
        }
    }

    /**
     * 我的开标、保证金权限弹窗
     */
    private void showPermissionDialog() {
        // The dialog defaults to the user-type wording. It switches to the business-role wording
        // only for a user with both names present and role type 1, and WindowType records which
        // one was shown.
        String windowType;
        String title;

        HashMap<String, String> map = new HashMap<>();
        windowType = "用户类型弹框";
        title = "该功能目前仅面向已认证的法人用户及其办事员开放";
        if (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName())) {//账号未认证
            windowType = "用户类型弹框";
            title = "该功能目前仅面向已认证的法人用户及其办事员开放";
        } else {//账号已认证
            if (getUserRoleType() != null && getUserRoleType() == 1) {
                windowType = "业务角色弹框";
                title = "该功能目前仅面向投标人开放";
            }
        }
        map.put("WindowType", windowType);
        UMengManager.getInstance().addClickTypeSuccessNumber("page_my_bid_opening_permission_window", map);
        // The callback cancels the dialog through the field, which is assigned before show(), and
        // ignores taps that isFastDoubleClick flags.
        hintDialog = new HintCenterDialog(getActivity(), title, new HintCenterDialog.HintCenterListener() {
            @Override
            public void onResult(Dialog dialog, boolean isSure) {
                if (isFastDoubleClick()) {
                    return;
                }
                hintDialog.cancel();
            }
        });
        hintDialog.show();

    }

    /**
     * When logged out, it remembers the URL, records the entry point by title, and opens the login
     * page. When logged in, it passes the URL to shareContent with the "mineInfo" labels instead
     * of openUrl.
     */
    private void openMineUrl(String url, String title) {
        if (StringUtils2.isEmpty(token)) {
            pendingUrl = url;
            UMengManager.getInstance().addLoginSuccessNumber(title);
            HomeActivity.currentTabType = TabType.ME;
            WebViewRegistry.getLauncher().openUrl(getActivity(), DomainManager.getH5LoginUrl());
        } else {
            WebViewRegistry.getLauncher().shareContent(getActivity(), url, "mineInfo","mineInfo");
        }
    }

    /**
     * refresh runs first because it reloads the token that the pendingUrl check below depends on.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // pendingUrl is consumed or cleared on every resume, so a stale target is never opened
        // later. Without a token it is simply dropped.
        if (!StringUtils2.isEmpty(pendingUrl) && !StringUtils2.isEmpty(token)) {
            // Stamp and CA deal pages require a stored real name and company; hall and bond pages
            // use the same role check as onMenuItemClick; any other target opens directly.
            if (pendingUrl.equals(DomainManager.getH5Url(AppConstant.PATH_STAMP_DEAL)) || pendingUrl.equals(DomainManager.getH5Url(AppConstant.PATH_CA_DEAL))) {
                openIfAuthenticated("", pendingUrl);
                pendingUrl = "";
            } else if (pendingUrl.equals(DomainManager.getH5Url(AppConstant.PATH_HALL)) || pendingUrl.equals(DomainManager.getH5Url(AppConstant.PATH_BOND))) {
                if (StringUtils2.isEmpty(getUserRealName()) || StringUtils2.isEmpty(getUserCompanyName()) || getUserRoleType() != null && getUserRoleType() == 1) {
                    showPermissionDialog();
                    pendingUrl = "";
                } else {
                    WebViewRegistry.getLauncher().openUrl(getActivity(), pendingUrl);
                    pendingUrl = "";
                }
            } else {
                WebViewRegistry.getLauncher().openUrl(getActivity(), pendingUrl);
                pendingUrl = "";
            }
        } else {
            pendingUrl = "";
        }
    }

    /**
     * Reads the user record saved by applyUserInfo. The path opens only if both realName and
     * companyName are non-empty; otherwise the no-auth page opens. A null record does nothing, a
     * parse error shows a toast, and the title argument is not read.
     */
    public void openIfAuthenticated(String title, String path) {
        try {
            JSONObject userJson = JSON.parseObject(UserSession.getUserInfo());
            if (userJson != null) {
                userJson.getInteger("subType");
                String companyName = userJson.getString("companyName");
                String realName = userJson.getString("realName");
                if (realName != null && !StringUtils2.isEmpty(realName) &&
                    companyName != null && !StringUtils2.isEmpty(companyName)) {
                    WebViewRegistry.getLauncher().openUrl(getActivity(), path);

                } else {
                    WebViewRegistry.getLauncher().openUrl(getActivity(), DomainManager.getH5Url(AppConstant.PATH_NO_AUTH));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(getActivity(), "用户信息出错", false);
        }
    }

    /**
     * Layout inflated for this fragment; the ids looked up in initView must exist in it.
     */
    @Override
    protected int getContentView() {
        return com.gardevik.xzhyz.R.layout.app_fragment_mine;
    }

}
