/*
 * Runs the app's main-process startup. It configures screen-size scaling, hands push messages to
 * AppPushReceiver, registers a web-view plugin and itself on the default EventBus, records the
 * device id in UserSession, and adds the home and splash activities to the web-view history list.
 * A LoginCompleteEvent posted on that bus opens HomeActivity. Its activity callbacks report resume
 * and pause to analytics. While an auth token is stored, they also re-check the login on each
 * resumed screen except the splash, and fetch unread messages on the home screen. goRefreshToken
 * is a separate static call that renews the token kept in UserSession.
 */
package com.gardevik.appproduct.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.util.activity.ActivityCallbacksAdapter;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.model.LoginCompleteEvent;
import cn.valvofen.lib.push.PushManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.appproduct.jsmethod.AppTabJSMethod;
import com.gardevik.appproduct.login.LoginManager;
import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.msg.MessageManager;
import com.gardevik.appproduct.push.AppPushReceiver;
import com.gardevik.appproduct.splash.NativeSplashActivity;
import com.sankuai.waimai.router.annotation.RouterService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jessyan.autosize.AutoSizeConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@RouterService(interfaces = LifecycleNode.class)
@Priority(order = 100)
public class AppNode extends EmptyLifecycleNode {
    /**
     * Processes other than the main one return right after the superclass call, so none of the
     * setup below happens there, including the EventBus registration.
     */
    @Override
    public void onCreate(Application application, String processName, boolean isMainProcess) {
        super.onCreate(application, processName, isMainProcess);
        if (!isMainProcess) {
            return;
        }
        Logger.info(LogModule.APP, "AppNode begin initialization");
        long startTime = System.currentTimeMillis();
        boolean isHookApp = false;
        initAutoSize();
        PushManager.getInstance().setReceiver(new AppPushReceiver());
        WebViewRegistry.registerPlugin(AppTabJSMethod.class);
        // This registration routes LoginCompleteEvent to onReceiveLoginCompleteEvent. The default
        // EventBus throws if the same object is registered twice, so this must run only once per
        // instance.
        EventBus.getDefault().register(this);
        // 设置设备唯一标识
        String deviceId = DeviceConfig.getDeviceIdForGeneral(application);
        UserSession.setDeviceId(deviceId);
        // Activities are added by fully qualified class name, so moving or renaming HomeActivity
        // or NativeSplashActivity changes the strings added here.
        WebViewRegistry.addHistoryUrl(HomeActivity.class.getName());
        WebViewRegistry.addHistoryUrl(NativeSplashActivity.class.getName());
        long costTime = System.currentTimeMillis() - startTime;
        Logger.info(LogModule.APP, "AppNode complete initialization, it takes [%s] MS updateDeviceId [%s] is hook [%s]", String.valueOf(costTime), deviceId, isHookApp);
    }

    private static boolean findHookAppName(Context mContext) {
        final List<ApplicationInfo> applications = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : applications) {
            if (applicationInfo.packageName.equals("de.robv.android.xposed.installer")) {
                Log.wtf("HookDetection", "Xposed found on the system.");
                return true;
            }
            if (applicationInfo.packageName.equals("com.saurik.substrate")) {
                Log.wtf("HookDetection", "Substrate found on the system.");
                return true;
            }
        }
        return false;
    }


    /**
     * 登录完成后跳转到首页
     */
    @Subscribe
    public void onReceiveLoginCompleteEvent(LoginCompleteEvent event) {
        // The bottom activity of ActivityStack is preferred as the launch context. When it is
        // null, the application context from AppContextHolder is used instead.
        Context context = ActivityStack.getInstance().bottomActivity();
        if (context == null) {
            context = AppContextHolder.getContext();
        }
        Intent intent = new Intent(context, HomeActivity.class);
        // Android refuses to start an activity from a non-activity context without
        // FLAG_ACTIVITY_NEW_TASK. The flag is therefore added whenever the chosen context is not
        // an Activity, as with the application-context fallback.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void initAutoSize() {
        // Layouts are scaled from the screen width, with AutoSize logging on and custom fragment
        // adaptation off. The next line makes sp text sizes follow the same scaling.
        AutoSizeConfig.getInstance().setCustomFragment(false).setLog(true).setBaseOnWidth(true);
        AutoSizeConfig.getInstance().getUnitsManager().setSupportSP(true);
    }

    /**
     * Returns a new one-element list. Its AppLifecycleCallbacks is an inner class, so the callback
     * is tied to this AppNode instance.
     */
    @Override
    public List<Application.ActivityLifecycleCallbacks> registerActivityLifecycleCallbacks() {
        List<Application.ActivityLifecycleCallbacks> list = new ArrayList<>();
        list.add(new AppLifecycleCallbacks());
        return list;
    }

    private class AppLifecycleCallbacks extends ActivityCallbacksAdapter {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            super.onActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            super.onActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            // This call and the MobclickAgent.onPause call in onActivityPaused form a pair for
            // each activity, which analytics page tracking relies on.
            MobclickAgent.onResume(activity);
            // Any exception thrown while reading the token or sending either request is caught and
            // dropped, so the resume callback still returns normally.
            try {
                String token = UserSession.getAuthToken();
                // 开屏页不检查登录状态
                if (!(activity instanceof NativeSplashActivity)) {
                    if ((!StringUtils2.isEmpty(token))) {
                        // The token is read once and shared by both checks, and an empty token
                        // sends neither request. For HomeActivity with a stored token, this login
                        // check runs first and the unread-message request follows.
                        LoginManager.getInstance().requestIsLogin("0", activity);
                    }
                }
                //首页查询消息
                if (activity instanceof HomeActivity && (!StringUtils2.isEmpty(token))) {
                    MessageManager.getInstance().requestUnReadMsgCount("1");
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);
            MobclickAgent.onPause(activity);
        }
    }

    /**
     * Posts {"userId": current user id} as JSON over HTTPS to the refreshLogin path, tagged
     * "refreshLogin". Any exception while building or starting the request is swallowed by the
     * outer catch.
     */
    public static void goRefreshToken() {
        try {
            String url = DomainManager.getApiUrl("/commonlogin/refreshLogin");
            Map<String, String> mapBody = new HashMap<>();
            mapBody.put("userId", UserSession.getUserId());
            String data = JsonUtils.toJsonString(mapBody);
            Log.d("刷新token获取路径", url + "::" + data);
            new HttpRequest.HttpRequestBuilder().url(url).method(HttpMethod.HttpsPost).body(RequestBody.create(ContentType.JSON, data)).tag("refreshLogin").flag(true).callback(new HttpCallback() {
                @Override
                public void onSuccess(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                    super.onSuccess(request, response);
                    try {
                        Log.d("刷新token返回数据", response.getBody() + "::");
                        // Code 0 with a non-empty Authorization header stores the new token and
                        // the current time. Code 0 without that header changes nothing and shows
                        // nothing. A missing or non-zero code shows the re-login toast. A body
                        // that parses to null does nothing.
                        JSONObject responseObject = JSON.parseObject(response.getBody());
                        if (responseObject != null) {
                            Integer code = responseObject.getInteger("code");
                            // The null check guards the Integer unboxing, so a body without a code
                            // field falls to the else branch.
                            if (code != null && code == 0) {
                                //从响应头中获取token
                                String token = response.getHeader("Authorization");
                                if (token != null && (!StringUtils2.isEmpty(token))) {
                                    //保存token钥匙
                                    UserSession.setAuthToken(token);
                                    // The time is stored as DateUtils' formatted string of now,
                                    // saved right after the token, so it marks when this token
                                    // arrived.
                                    String timeA = DateUtils.format(DateUtils.now());
                                    Log.d("获取时间戳保存", timeA + "::");
                                    //保存时间
                                    UserSession.setDate("" + timeA);
                                }
                            } else {
                                //token失效 需要重新登录
                                ToastUtils.show(ActivityStack.getInstance().currentActivity(), "token过期，请重新登录", false);
                            }
                        }
                    } catch (Exception e) {
                        // A failure while parsing or reading the response is logged and gets the
                        // same re-login toast as a non-zero code.
                        Log.e("刷新token返回数据", "refreshLogin response handling failed", e);
                        ToastUtils.show(ActivityStack.getInstance().currentActivity(), "token过期，请重新登录", false);
                    }
                }
            }).build().execute();
        } catch (Exception e) {
        }
    }
}
