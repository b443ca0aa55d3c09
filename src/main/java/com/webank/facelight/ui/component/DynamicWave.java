/*
 * Draws a filled rectangle that rises from the bottom edge over a set time. startWave sets the
 * target height and duration, and onDraw keeps redrawing until the time is up. finishWave fills to
 * the full target and calls back once.
 */
package com.webank.facelight.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 上传时的水波: 从初始高度升到结束高度; finishWave 在给定时间后回调 onWaveEnd.
 */
public class DynamicWave extends View {

    public interface WaveCallback {
        void onWaveEnd();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float initHeight;
    private float endHeight;
    private long start;
    private int duration;
    private float level;

    public DynamicWave(Context context) {
        this(context, null);
    }

    public DynamicWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x664A90E2);
    }

    public void setInitHeight(float initHeight) {
        this.initHeight = initHeight;
    }

    public void setEndHeight(float endHeight) {
        this.endHeight = endHeight;
    }

    /**
     * 在 durationMs 内升到结束高度的 ratio 处.
     */
    public void startWave(int durationMs, float ratio) {
        start = SystemClock.uptimeMillis();
        duration = durationMs;
        level = ratio;
        invalidate();
    }

    /**
     * The callback is posted on this view with the same delay, so it fires at about the time the
     * fill reaches initHeight plus endHeight.
     */
    public void finishWave(int durationMs, final WaveCallback callback) {
        startWave(durationMs, 1f);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onWaveEnd();
            }
        }, durationMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With duration 0, progress is 1 at once. Example: initHeight 100, endHeight 400, ratio
        // 0.5, halfway through gives 100 + 400 * 0.5 * 0.5 = 200 px from the bottom.
        float progress = duration == 0 ? 1 : Math.min(1f, (float) (SystemClock.uptimeMillis() - start) / duration);
        float height = initHeight + (endHeight * level) * progress;
        canvas.drawRect(0, getHeight() - height, getWidth(), getHeight(), paint);
        if (progress < 1) {
            // Schedules a redraw every 30 ms until progress reaches 1.
            postInvalidateDelayed(30);
        }
    }
}
