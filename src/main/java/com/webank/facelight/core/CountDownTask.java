/*
 * A countdown whose start fixes an end time in uptime and posts a tick. Each tick computes what is
 * left from the clock and either reports it and reposts itself or finishes. The cancelled flag and
 * removeCallbacks together stop the chain.
 */
package com.webank.facelight.core;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程上的倒计时: 每隔 interval 调 onTick, 到时调 onFinish, cancel 后都不再调用.
 */
public abstract class CountDownTask {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long total;
    private final long interval;
    private long end;
    private boolean cancelled;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // Time left is taken from the clock on each tick, so late callbacks don't add up
            // drift.
            long left = end - android.os.SystemClock.uptimeMillis();
            if (left <= 0) {
                onFinish();
            } else {
                onTick(left);
                // The delay is capped at what is left, e.g. 2500 ms left with a 1000 ms interval
                // waits 1000; 300 ms left waits 300.
                handler.postDelayed(this, Math.min(interval, left));
            }
        }
    };

    public CountDownTask(long total, long interval) {
        this.total = total;
        this.interval = interval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized CountDownTask start() {
        cancelled = false;
        end = android.os.SystemClock.uptimeMillis() + total;
        // The first callback comes after min(interval, total); a total of 0 goes straight to
        // onFinish with no onTick.
        handler.postDelayed(tick, Math.min(interval, total));
        return this;
    }

    public synchronized void cancel() {
        // removeCallbacks drops the pending tick, and the flag makes any tick that still runs
        // return at once.
        cancelled = true;
        handler.removeCallbacks(tick);
    }
}
