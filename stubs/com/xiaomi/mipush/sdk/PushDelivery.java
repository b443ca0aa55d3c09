// Stand-in for Xiaomi's push service on the server side and the notification shade (not served): a message
// for this app reaches its PushMessageReceiver while the app is registered and push is switched on.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class PushDelivery {

    /**
     * A notification arrives. False when it could not be delivered (not registered, or push off).
     */
    public static boolean notify(Context context, MiPushMessage message) {
        return deliver(context, PushMessageReceiver.ACTION_MESSAGE_ARRIVED, message, false);
    }

    /**
     * The user taps the notification.
     */
    public static boolean tap(Context context, MiPushMessage message) {
        return deliver(context, PushMessageReceiver.ACTION_RECEIVE_MESSAGE, message, true);
    }

    private static boolean deliver(Context context, String action, MiPushMessage message, boolean clicked) {
        if (MiPushClient.getRegId(context) == null || !MiPushClient.isEnabled(context)) {
            Logger.log("not delivered: " + message.getContent());
            return false;
        }
        MiPushClient.broadcast(context, action, message, clicked);
        return true;
    }
}
