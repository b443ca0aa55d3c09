/*
 * Covers the whole view with a mask that has an oval hole and outlines the oval in the border
 * color. The oval is computed from the view size. If a FragmentCallback is set, it is told to
 * adjust the prompt layout after each size change.
 */
package com.webank.facelight.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.webank.facelight.ui.fragment.FragmentCallback;

/**
 * 人脸框: 屏幕上方居中的椭圆, 框外为遮罩色; 尺寸确定后通知页面调整提示位置.
 */
public class HeadBorderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF borderRect = new RectF();
    private int maskColor = 0xff000000;
    private int borderColor = 0xffffffff;
    private boolean animated;
    private FragmentCallback listener;

    public HeadBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundMaskColor(int color) {
        maskColor = color;
        invalidate();
    }

    public void setBorderAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setInitBorderColor(int color) {
        setBorderColor(color);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setWbCloudFacePathListener(FragmentCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns the internal rectangle itself, so any change the caller makes shows up on the next
     * redraw.
     */
    public RectF getBorderRect() {
        return borderRect;
    }

    /**
     * Copies the values of rect, so later changes to the argument have no effect.
     */
    public void setBorderRect(RectF rect) {
        borderRect.set(rect);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The oval is 70% of the width wide, 1.25 times as tall as it is wide, and centered at 45%
        // of the height. For a 1000x1600 view that is 700x875 around y 720, giving left 150, top
        // 282.5, right 850 and bottom 1157.5.
        float width = w * 0.7f;
        float height = width * 1.25f;
        float centerY = h * 0.45f;
        borderRect.set((w - width) / 2, centerY - height / 2, (w + width) / 2, centerY + height / 2);
        if (listener != null) {
            // Posted so the callback runs after the current layout pass, when the new borderRect
            // is already in place.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.adjustPromptLayout();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path();
        // Even-odd fill leaves the area covered by both the rectangle and the oval unpainted,
        // which cuts the hole.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addOval(borderRect, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        canvas.drawPath(mask, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp converted to pixels.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        paint.setColor(borderColor);
        canvas.drawOval(borderRect, paint);
    }
}
