/*
 * Draws a white, 5-pixel, anti-aliased rectangle outline along the view's own bounds.
 * onSizeChanged records the size, and onDraw strokes four lines along the top, left, right and
 * bottom edges.
 */
package cn.valvofen.lib.photo.easyphotos.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 类描述：用于在聚焦的时候提示用户到底聚焦在什么地方
 */
public class FocusView extends View {
    private Paint paint;
    private int width;
    private int height;

    public FocusView(Context context) {
        super(context);
        initPaint();
    }

    public FocusView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FocusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true); //打开抗锯齿
        paint.setStrokeWidth(5);//设置宽度
        paint.setStyle(Paint.Style.STROKE);//空心
        paint.setColor(Color.WHITE);
    }


    /**
     * 类描述：当控件尺寸发生改变时的回调
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // width and height stay 0 until the first layout, so nothing visible is drawn before then.
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
         //上边和左边
         canvas.drawLine(0, 0, width, 0, paint);
         canvas.drawLine(0, 0, 0, height, paint);
         //右边
         canvas.drawLine(width, 0, width, height, paint);
         //下边
         canvas.drawLine(0, height, width, height, paint);


    }
}
