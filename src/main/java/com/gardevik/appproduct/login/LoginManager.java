/*
 * Enforces single-device login and uploads push registrations. requestIsLogin asks the server
 * whether the stored user is still bound to this device. When the server reports another device, a
 * rebound phone number or a removal from the company, it clears the UserSession fields and shows
 * goLoginPage's dialog, then clears the launcher badge and web storage after a delay.
 * uploadPushBeiFaToken posts a push registration and sets or clears the login marker that
 * requestIsLogin's guard depends on. The isLogin flag stops a second check from starting while one
 * is pending, and isShow stops a second dialog from stacking.
 */
package com.gardevik.appproduct.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.model.UpdateTokenEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.appproduct.constant.AppConstant;
import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.model.bean.PushRegidBean;
import com.gardevik.appproduct.msg.MessageEvent;
import com.gardevik.xzhyz.R;
import com.tencent.smtt.sdk.WebStorage;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

@Keep
public class LoginManager {
    /**
     * Eager singleton; the private constructor leaves getInstance as the only way in, so both
     * flags are shared by all callers.
     */
    private static final LoginManager INSTANCE = new LoginManager();
    /**
     * Reset by every dismiss, cancel and button path, by an empty user id, by a parse failure, and
     * by a failed response with no auth token. A value stuck at true would silence all later
     * forced-logout dialogs.
     */
    private boolean isShow = false;//是否已弹出登录页面
    /**
     * Cleared at the end of onResponse after the try/catch, so even a response that throws reopens
     * the guard.
     */
    private boolean isLogin = false;//是否调用接口中
    private static boolean isGoLogin = false;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    private LoginManager() {
    }

    //    设备号校验登录接口
    public void requestIsLogin(String type, final Activity activity) {
        // type must be non-null. Type "2" with an empty login marker skips the server check and
        // only rebroadcasts the stored auth token as an UpdateTokenEvent.
        String usertoken = UserSession.getLogin();
        if (type.equals("2") && StringUtils2.isEmpty(usertoken)) {
            String token = UserSession.getAuthToken();
            EventBus.getDefault().post(new UpdateTokenEvent(token));
            return;
        }


        // With an empty login marker, or while a check is pending, the method returns without
        // doing anything.
        if (!isLogin && !StringUtils2.isEmpty(usertoken)) {
            String userId = UserSession.getUserId();
            if (!StringUtils.isEmpty(userId)) {
                // Raised before the request is built, so calls that overlap return at the guard
                // above until the response clears it.
                isLogin = true;
                String url = DomainManager.getApiUrl(AppConstant.PORTVERIFY + "?userId=" + userId);
                new HttpRequest.HttpRequestBuilder()
                        .url(url)
                        .method(HttpMethod.HttpGet)
                        .async(true)
                        .tag("requestIsLoginApi")
                        .enableLog(true)
                        .callback(new HttpCallback() {
                            @Override
                            public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                                super.onResponse(request, response);
                                Logger.info(LogModule.PUSH, "获取regid返回: [%s]", response.result);
                                try {
                                    JSONObject result = JSON.parseObject(response.getBody());
                                    if (result != null) {
                                        boolean success = result.getBooleanValue("success");
                                        JSONObject data = result.getJSONObject("data");
                                        String bindingDate = "";
                                        String phoneName = "";
                                        boolean isUpPhone = false;
                                        boolean isDelete = false;
                                        // The device id starts as the text "null", and
                                        // String.valueOf turns a missing field into the same text.
                                        // A response without data therefore compares "null"
                                        // against the local device id.
                                        String deviceId = "null";
                                        if (data != null) {
                                            bindingDate = data.getString("bindingDate");
                                            phoneName = data.getString("phoneName");
                                            isUpPhone = data.getBooleanValue("isUpPhone");
                                            isDelete = data.getBooleanValue("isDelete");
                                            deviceId = String.valueOf(data.getString("deviceId"));
                                        }

                                        if (success) {
                                            // Example: server deviceId "A" with both flags false
                                            // and local id "A" leaves everything unchanged, while
                                            // local id "B" forces logout. Either flag being true
                                            // forces logout even when the ids match.
                                            if (!deviceId.equals(UserSession.getDeviceId()) || isUpPhone || isDelete) {
                                                // The company name is read before setUserInfo("")
                                                // below wipes the stored user info; it is only shown
                                                // in the removal message.
                                                JSONObject jsonObject = JSON.parseObject(UserSession.getUserInfo());
                                                String companyName = "";
                                                if (jsonObject != null) {
                                                    companyName = jsonObject.getString("companyName");
                                                }
                                                if (isUpPhone || isDelete) {
                                                    // The push registration is overwritten with an empty
                                                    // regId under the current auth token, which must be
                                                    // read before setAuthToken("") clears it.
                                                    uploadPushBeiFaToken(UserSession.getAuthToken(), "", "", UserSession.getUserId());
                                                }
                                                UserSession.setUserId("");
                                                UserSession.setAuthToken("");
                                                UserSession.setUserInfo("");
                                                UserSession.setLogin("");
                                                EventBus.getDefault().post(new MessageEvent(0, "", "1"));

                                                // Shows the dialog only when none is open, so
                                                // repeated checks do not stack dialogs.
                                                if (!isShow) {
                                                    Log.d("单端登录弹框", "弹出");
                                                    goLoginPage(bindingDate, phoneName, isUpPhone, isDelete, companyName, activity);
                                                }

                                                // Badge removal and the web storage wipe are posted
                                                // to the main handler with a 500 ms delay, so they
                                                // run after this callback and the dialog call have
                                                // returned.
                                                AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ShortcutBadger.removeCount(activity);
                                                        WebStorage.getInstance().deleteAllData();
                                                    }
                                                }, 500);
                                            }


                                        } else {
                                            // An unsuccessful response clears the session only
                                            // when no auth token remains; with a token still
                                            // stored, nothing is reset.
                                            if (StringUtils2.isEmpty(UserSession.getAuthToken())) {
                                                isShow = false;
                                                UserSession.setUserId("");
                                                UserSession.setAuthToken("");
                                                UserSession.setUserInfo("");
                                                UserSession.setLogin("");
                                                ShortcutBadger.removeCount(activity);
                                                WebStorage.getInstance().deleteAllData();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception while parsing, clearing or showing the dialog
                                    // reopens isShow, so the next check may show the dialog again.
                                    isShow = false;
                                }
                                isLogin = false;
                            }
                        }).build().execute();
            }else {
                isShow=false;
            }
        }
    }

    // 设备登录弹出框
    public void goLoginPage(String bindingDate, String phoneName, final boolean isUpPhone, final boolean isDelete, String companyName, final Activity activity) {
        // The landscape layout variant is chosen to match the current orientation. Both layouts
        // must contain ok_bt, ok_cancle and login_out_content, or the setText calls below fail.
        final LinearLayout linearLayout;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.app_islogin_heng_dialog, null);
        } else {
            linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.app_islogin_dialog, null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(linearLayout);
        TextView tvOK = (TextView) linearLayout.findViewById(cn.talrolor.container.R.id.ok_bt);
        TextView tvCancle = (TextView) linearLayout.findViewById(cn.talrolor.container.R.id.ok_cancle);
        TextView tvContent = (TextView) linearLayout.findViewById(cn.talrolor.container.R.id.login_out_content);
        // The default message embeds bindingDate and phoneName. Null values appear as "null"
        // through string concatenation.
        String content = "您的账号于" + bindingDate + "在另一台" + phoneName + "登录了示例门户，当前设备已做下线处理。如非本人操作，则密码可能已泄露，请及时修改登录密码。";

        if (isUpPhone) {
            String role = UserSession.getUserRole();
            String role1 = "个人信息管理";
            // Role "2" selects the other settings-section label. getUserRole must not return null
            // here.
            if (role.equals("2")) {
                role1 = "法人信息管理";
            }
            content = "原手机号已被其他用户绑定，您可通过用户名和密码重新登录，并在【" + role1 + "】中绑定新手机号。";
            tvCancle.setText("退出");
            tvOK.setText("立即登录");
        }
        // isDelete is checked after isUpPhone, so when both flags are set the removal message
        // wins. Both cases relabel the buttons the same way.
        if (isDelete) {
            content = "您已被单位管理员移除 " + companyName + "，为保证数据同步，当前账号已做下线处理。您可重新登录，查看相关信息变动。";
            tvCancle.setText("退出");
            tvOK.setText("立即登录");
        }
        tvContent.setText(Html.fromHtml(content));
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Set only after show succeeds, so an exception during inflation or show leaves the flag
        // false.
        isShow = true;
        Window dialogWindow = dialog.getWindow();
        //重点 此句代码可以使dialog居中
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View decor = dialogWindow.getDecorView();
        decor.setPadding(0, 0, 0, 0);
        int screenWidth = DevicesUtils.getScreenWidth(AppContextHolder.getAppContext());
        // Integer division runs first. A 1080-pixel-wide screen gives 1080 / 9 = 120, times 7 =
        // 840; in landscape, 1920 / 5 = 384, times 3 = 1152.
        int dialogWidth = screenWidth / 9 * 7;

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialogWidth = screenWidth / 5 * 3;
            // Requesting the current orientation keeps the activity from rotating while the dialog
            // is shown.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = dialogWidth;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        // Back-key and outside-touch closing are disabled, so the two buttons are the ways out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Runs on every dismissal, including the button paths, so isShow is reset even if a click
        // handler throws after dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShow = false;
            }

        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isShow = false;
                dialog.dismiss();
                outLogin(isUpPhone);
            }
        });

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShow = false;
                isGoLogin = true;
                dialog.dismiss();
                // HomeActivity starts from the bottom of the stack with no transition. The H5
                // login URL then opens over the activity passed in, with a slide-from-bottom
                // animation.
                Activity currentActivity = ActivityStack.getInstance().bottomActivity();
                Intent mainIntent = new Intent(currentActivity, HomeActivity.class);
                mainIntent.putExtra("type", "home");
                currentActivity.startActivity(mainIntent);
                currentActivity.overridePendingTransition(0, 0);
                WebViewRegistry.getLauncher().openUrl(activity, DomainManager.getH5LoginUrl());
                activity.overridePendingTransition(cn.talrolor.lib.util.R.anim.anim_bottom_in, cn.talrolor.lib.util.R.anim.anim_bottom_out);
            }
        });
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShow = false;
                dialog.dismiss();
                // Declining only navigates home; the session was already cleared before the dialog
                // was shown.
                outLogin(isUpPhone);
            }
        });
    }

    /**
     * Posts a push registration (an empty regId on forced logout, the new one from AppPushReceiver) under the given token. A null
     * token becomes the text "null" in the header through string concatenation.
     */
    public void uploadPushBeiFaToken(final String token, final String regId, final String systemUp, final String userId) {
        // Concatenating with "" turns a null Build.BRAND into the text "null" instead of passing
        // null to the bean.
        String default_value = "" + Build.BRAND;
        String jsonString = JsonUtils.toJsonString(new PushRegidBean(regId, "0", userId, default_value, systemUp));
        String url = DomainManager.getApiUrl(AppConstant.SAVEREGID);
        Logger.info(LogModule.PUSH, "上传regid: [%s]", jsonString);
        new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, jsonString))
                .tag("uploadPushTokenApi")
                .enableLog(true)
                .async(true)
                .header("Authorization", token + "")
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {
                            Logger.info(LogModule.PUSH, "上传结果: [%s]", "::" + response.getBody());
                            JSONObject result = JSON.parseObject(response.getBody());
                            if (result != null) {
                                // A missing success field makes getBoolean return null, and
                                // unboxing it throws into the catch below.
                                boolean success = result.getBoolean("success");
                                if (success) {
                                    // The marker becomes "login" only if an auth token still
                                    // exists when the response arrives. After a forced logout has
                                    // cleared the token it stays empty, which keeps
                                    // requestIsLogin's guard closed.
                                    if (StringUtils2.isEmpty(UserSession.getAuthToken())) {
                                        UserSession.setLogin("");
                                    } else {
                                        UserSession.setLogin("login");
                                    }
                                } else {
                                    ToastUtils.showToast(AppContextHolder.getAppContext(), "上传唯一标示失败", false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse errors and a missing success field show the same failure toast
                            // as an explicit false.
                            ToastUtils.showToast(AppContextHolder.getAppContext(), "上传唯一标示失败", false);
                        }
                    }
                }).build().execute();
    }

    /**
     * Starts HomeActivity with type "home" from the top activity without touching the session. The
     * isUpPhone argument does not change the result.
     */
    private void outLogin(boolean isUpPhone) {
        Activity currentActivity = ActivityStack.getInstance().currentActivity();
        Intent mainIntent = new Intent(currentActivity, HomeActivity.class);
        mainIntent.putExtra("type", "home");
        currentActivity.startActivity(mainIntent);
    }
}
