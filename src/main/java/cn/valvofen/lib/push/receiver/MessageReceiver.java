/*
 * Receives push SDK callbacks, copies the fields of each incoming message or successful command
 * result into instance fields, logs them, and forwards selected data to the PushCallback held by
 * PushManager. Pass-through messages are only logged. A clicked notification is forwarded in full
 * through onReceivePush, and an arrived notification forwards only its extras through
 * onRegisterTextView. A successful registration forwards the id through onRegisterSuccess. Fields
 * keep values left by earlier calls on the same instance, since each message overwrites only the
 * one identity field it carries; isProcessExist is a standalone helper that searches the running
 * process list for a pid.
 */
package cn.valvofen.lib.push.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.valvofen.lib.push.PushManager;
import cn.valvofen.lib.push.model.PushMessage;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推送接收类
 */
@Keep
public class MessageReceiver extends PushMessageReceiver {

    private String mRegId;
    /**
     * Replaced wholesale by each message's extras, so this empty map only stands until the first
     * message arrives.
     */
    private Map<String, String> mExtraMap = new HashMap<>();
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mUserAccount;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        // Only one identity field is taken per message, in the order topic, then alias, then user
        // account; e.g. a message with both topic and alias sets only mTopic and leaves mAlias at
        // whatever it held before.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        mExtraMap = message.getExtra();

        Logger.info(LogModule.PUSH, "onReceivePassThroughMessage" +
                        ", mUserAccount: [%s], mAlias: [%s], mTopic: [%s], mMessage: [%s], mExtraMap: [%s]",
                mUserAccount, mAlias, mTopic, mMessage, mExtraMap);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        mExtraMap = message.getExtra();

        Logger.info(LogModule.PUSH, "onNotificationMessageClicked" +
                        ", mUserAccount: [%s], mAlias: [%s], mTopic: [%s], mMessage: [%s], mExtraMap: [%s]",
                mUserAccount, mAlias, mTopic, mMessage, mExtraMap);

        // The receiver is looked up at click time, so a callback registered after the message
        // arrived still gets it; with none registered the click is only logged.
        PushCallback receiver = PushManager.getInstance().getReceiver();
        if (receiver != null) {
            // Copies the current instance fields, which hold the identity value just read plus any
            // left from earlier calls on this instance.
            PushMessage pushMessage = new PushMessage();
            pushMessage.setAlias(mAlias);
            pushMessage.setTopic(mTopic);
            pushMessage.setUserAccount(mUserAccount);
            pushMessage.setContent(mMessage);
            pushMessage.setExtraMap(mExtraMap);
            receiver.onReceivePush(pushMessage);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.info(LogModule.PUSH, "收到消息: [%s]", JsonUtils.toJsonString(message));
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        mExtraMap = message.getExtra();

        // Only the extras are passed on here; topic, alias, account and content stay unset in this
        // PushMessage.
        PushMessage pushMessage = new PushMessage();
        pushMessage.setExtraMap(mExtraMap);
        PushCallback receiver = PushManager.getInstance().getReceiver();
        if (receiver != null) {
            receiver.onRegisterTextView(pushMessage);
        }

        Logger.info(LogModule.PUSH, "onNotificationMessageArrived" +
                        ", mUserAccount: [%s], mAlias: [%s], mTopic: [%s], mMessage: [%s], mExtraMap: [%s]",
                mUserAccount, mAlias, mTopic, mMessage, mExtraMap);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage result) {
        Logger.info(LogModule.PUSH, "onCommandResult, 注册返回[%s]", result.toString());
        String command = result.getCommand();
        List<String> arguments = result.getCommandArguments();
        // A missing or short argument list yields null instead of throwing; e.g. a register result
        // with one argument gives that argument as cmdArg1 and null as cmdArg2.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Each command updates state only when its result code is 0; any other code, and any
        // command not listed, leaves the fields untouched.
        if ("register".equals(command)) {
            if (result.getResultCode() == 0) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (result.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (result.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (result.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (result.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (result.getResultCode() == 0) {
                // The only command here that uses both arguments, stored in order as start and end
                // time.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage result) {
        Logger.info(LogModule.PUSH, "onReceiveRegisterResult, 注册返回[%s]", result.toString());
        String command = result.getCommand();
        List<String> arguments = result.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        Logger.info(LogModule.PUSH, "onReceiveRegisterResult, cmdArg1: [%s], cmdArg2: [%s]", cmdArg1, cmdArg2);

        // Unlike onCommandResult, a successful register here also notifies the callback, but only
        // when the id is non-empty.
        if ("register".equals(command)) {
            if (result.getResultCode() == 0) {
                mRegId = cmdArg1;
                if (StringUtils.isNotEmpty(mRegId)) {
                    PushCallback receiver = PushManager.getInstance().getReceiver();
                    Logger.info(LogModule.PUSH, "onReceiveRegisterResult, regId: [%s], receiver: [%s]", mRegId, receiver);
                    if (receiver != null) {
                        receiver.onRegisterSuccess(mRegId);
                    }
                }
            }
        }
    }

    /**
     * Returns true when a running app process reported by ActivityManager has the given pid; a
     * missing service, an exception during the lookup, or no match all give false.
     */
    public static boolean isProcessExist(Context context, int pid) {
        boolean ret = false;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
                // A null list from getRunningAppProcesses throws here and is caught below, so the
                // result stays false.
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                    if (appProcess.pid == pid) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
