/*
 * Runs a timed color sequence on a semi-transparent mask view. State 0 is reported at once, and
 * each color is shown and ticked 200 ms after the one before. The mask then turns black with state
 * 1, and state 2 follows 600 ms later.
 */
package com.webank.facelight.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.youtufacelive.listeners.IYTMaskStateListener;
import com.tencent.youtufacelive.listeners.TickCallback;

/**
 * 光线活体的闪光遮罩: 开始(状态 0)后依次闪过一组颜色, 每种一拍并回调 onTick; 之后暗场延时(状态 1),
 * 最后结束(状态 2).
 */
public class PreviewMask extends FrameLayout {

    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
    private static final int TICK_MS = 200;
    private static final int DELAY_MS = 600;

    /**
     * 遮罩本身: 整块单色.
     */
    public static class MaskView extends View {
        public MaskView(Context context) {
            super(context);
        }

        public void setMaskColor(int color) {
            setBackgroundColor(color);
        }
    }

    private final MaskView maskView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Run counter: each start or stop increases it. A posted task acts only if the counter still
     * equals the value taken when its run started, so starting again also voids the earlier run.
     */
    private int generation;

    public PreviewMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskView = new MaskView(context);
        maskView.setAlpha(0.6f);
        addView(maskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MaskView getMaskView() {
        return maskView;
    }

    public void startMaskAnimation(final IYTMaskStateListener stateListener, final TickCallback tickCallback) {
        // With six colors, ticks fire at 0, 200, 400, 600, 800 and 1000 ms, black and state 1 come
        // at 1200 ms, and state 2 comes at 1800 ms.
        final int run = ++generation;
        stateListener.onStateChanged(0);
        for (int i = 0; i < COLORS.length; i++) {
            final int index = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (run == generation) {
                        maskView.setMaskColor(COLORS[index]);
                        // Passes the color's index; the other two arguments are always 1.
                        tickCallback.onTick(index, 1, 1);
                    }
                }
            }, (long) i * TICK_MS);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (run == generation) {
                    maskView.setMaskColor(Color.BLACK);
                    stateListener.onStateChanged(1);
                }
            }
        }, (long) COLORS.length * TICK_MS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (run == generation) {
                    stateListener.onStateChanged(2);
                }
            }
        }, (long) COLORS.length * TICK_MS + DELAY_MS);
    }

    public void stopMaskAnimation() {
        // Pending tasks are not removed. They still run, but they find the counter changed and do
        // nothing, so no further colors, ticks or states are delivered.
        generation++;
    }
}
