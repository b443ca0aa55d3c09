/*
 * Handles push SDK callbacks. On registration it stores the id in the session and, if a user is
 * logged in, uploads it bound to that user. The message callback refreshes the unread count for a
 * logged-in user. The open callback brings up the home activity on the message tab.
 */
package com.gardevik.appproduct.push;

import android.content.Context;
import android.content.Intent;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.utils.UserSession;
import cn.valvofen.lib.push.model.PushMessage;
import cn.valvofen.lib.push.receiver.PushCallback;

import com.gardevik.appproduct.login.LoginManager;
import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.model.TabType;
import com.gardevik.appproduct.msg.MessageManager;

/**
 * 推送回调: 上传登录用户的注册id, 收到通知时刷新未读数, 点击通知打开消息标签
 */
public class AppPushReceiver implements PushCallback {

    @Override
    public void onRegisterSuccess(String regId) {
        Logger.info(LogModule.PUSH, "推送注册成功: [%s]", regId);
        UserSession.setRegId(regId);
        // 注册id绑定到登录用户
        if (!StringUtils2.isEmpty(UserSession.getAuthToken())) {
            LoginManager.getInstance().uploadPushBeiFaToken(UserSession.getAuthToken(), regId, "", UserSession.getUserId());
        }
    }

    @Override
    public void onRegisterTextView(PushMessage msg) {
        if (!StringUtils2.isEmpty(UserSession.getAuthToken())) {
            MessageManager.getInstance().requestUnReadMsgCount("1");
        }
    }

    @Override
    public void onReceivePush(PushMessage msg) {
        Context context = AppContextHolder.getContext();
        // Set before starting, so HomeActivity's onCreate or onNewIntent selects MSG. No "type"
        // extra is added, so the home override does not apply.
        HomeActivity.currentTabType = TabType.MSG;
        Intent intent = new Intent(context, HomeActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
