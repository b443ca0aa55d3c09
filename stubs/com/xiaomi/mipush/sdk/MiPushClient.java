// Stand-in for the Xiaomi push SDK (MiPush, not served): registration gives this app a registration id (kept
// per app id in the SDK's own preferences) and reports it to the app's PushMessageReceiver; the switch
// decides whether PushDelivery's messages reach the receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    private static final String PREFS = "mipush";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_ENABLED = "enabled";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = prefs(context);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null || !appId.equals(prefs.getString(KEY_APP_ID, null))) {
            // Makes the id on the device from a random UUID, with no network call, and reports
            // success at once; the Xiaomi SDK instead gets the id from Xiaomi's push service and
            // reports it later.
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_APP_ID, appId).putString(KEY_REG_ID, regId).apply();
        }
        Logger.log("register " + context.getPackageName() + ", appId " + appId + ": " + regId);
        broadcast(context, PushMessageReceiver.ACTION_RECEIVE_MESSAGE,
                new MiPushCommandMessage(COMMAND_REGISTER, 0, Collections.singletonList(regId)), false);
    }

    public static void enablePush(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, true).apply();
        Logger.log("push enabled");
    }

    public static void disablePush(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, false).apply();
        Logger.log("push disabled");
    }

    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    static void broadcast(Context context, String action, Serializable message, boolean clicked) {
        Intent intent = new Intent(action).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message)
                .putExtra(PushMessageReceiver.EXTRA_CLICKED, clicked);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
