/*
 * Counts how long the face page stays open. start posts one delayed task on a main-thread handler
 * and stop cancels it. If the task fires while the SDK has not marked the verification finished,
 * it logs a warning and sends one analytics event carrying the limit in milliseconds.
 */
package com.webank.facelight.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.webank.analytics.core.Analytics;
import com.webank.common.log.Logger;

/**
 * 刷脸页停留计时: 页面可见时计时, 超过时限且刷脸未结束时记录并上报一次.
 */
public class TimeoutTimer {

    private final long millis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;

    private final Runnable expire = new Runnable() {
        @Override
        public void run() {
            if (!FaceVerifySdk.getInstance().isVerifyFinished()) {
                Logger.w("TimeoutTimer", "face page open longer than " + millis + " ms");
                Analytics.report(context, "facepage_timeout", String.valueOf(millis), null);
            }
        }
    };

    public TimeoutTimer(long millis) {
        this.millis = millis;
    }

    public void start(Context context) {
        this.context = context;
        // Any pending task is dropped first, so calling start again restarts the countdown instead
        // of adding a second report.
        handler.removeCallbacks(expire);
        handler.postDelayed(expire, millis);
    }

    public void stop() {
        handler.removeCallbacks(expire);
    }
}
