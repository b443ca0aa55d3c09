package com.webank.facelight.ui.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Home 键监听: 系统关闭对话框的广播, reason 为 homekey(按下)或 recentapps(长按).
 */
public class HomeWatcher {

    public interface HomeKeyCallback {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private HomeKeyCallback callback;
    private boolean watching;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if (callback == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                callback.onHomePressed();
            } else if (reason.equals("recentapps")) {
                callback.onHomeLongPressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setHomeKeyCallback(HomeKeyCallback callback) {
        this.callback = callback;
    }

    public void startWatch() {
        if (!watching) {
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            watching = true;
        }
    }

    public void stopWatch() {
        if (watching) {
            context.unregisterReceiver(receiver);
            watching = false;
        }
    }
}
