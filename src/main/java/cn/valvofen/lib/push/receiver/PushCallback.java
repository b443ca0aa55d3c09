/*
 * Callback the app implements for push registration, arrived extras and clicked push messages.
 */
package cn.valvofen.lib.push.receiver;

import cn.valvofen.lib.push.model.PushMessage;

/**
 * 推送接收回调
 */
public interface PushCallback {

    void onRegisterSuccess(String regId);

    void onRegisterTextView(PushMessage msg);

    void onReceivePush(PushMessage msg);
}
