/*
 * Draws a circular progress control: a ring in the divider color, a primary-color arc over it
 * whose sweep follows progress, and a center mark that is a play triangle in Pause and two bars in
 * Loading. setStatus and setProgress only store state and call invalidate. onDraw works out all
 * geometry from the current size and padding on every frame. It reuses one Paint, RectF and Path
 * held in fields instead of allocating them while drawing.
 */
package cn.talrolor.lib.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.talrolor.lib.widget.R;

/**
 * 圆形下载进度: 圆环显示进度(0-100), 中间暂停时画继续(三角), 下载中画暂停(两竖)
 */
public class CircleProgressBar extends View {

    public enum Status {
        Pause,
        Loading
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path path = new Path();
    private Status status = Status.Pause;
    private int progress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(Status status) {
        this.status = status;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamps into 0..100 so the sweep stays within one full turn; 150 becomes 100 and -5
        // becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the smaller content side so the ring fits a non-square view. With size 120 the
        // stroke is 10 and the radius is 50, so the stroke's outer edge sits at 55, inside the 60
        // half-size.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 12;
        float radius = size / 2 - stroke;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int color = getResources().getColor(R.color.lib_util_primary);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(R.color.lib_util_divider));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(color);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Start angle -90 is the top; the sweep runs clockwise, so progress 25 gives a 90 degree
        // arc ending at the right.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);

        // Only the style changes here, so the center mark is filled in the primary color last set
        // on the arc.
        paint.setStyle(Paint.Style.FILL);
        float mark = radius / 2;
        if (status == Status.Pause) {
            path.reset();
            // Play triangle: its flat left side sits at cx - 0.6 mark and its tip at cx + mark.
            path.moveTo(cx - mark * 0.6f, cy - mark);
            path.lineTo(cx + mark, cy);
            path.lineTo(cx - mark * 0.6f, cy + mark);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // Each bar is 0.6 mark wide, with a 0.4 mark gap centered on cx.
            canvas.drawRect(cx - mark * 0.8f, cy - mark, cx - mark * 0.2f, cy + mark, paint);
            canvas.drawRect(cx + mark * 0.2f, cy - mark, cx + mark * 0.8f, cy + mark, paint);
        }
    }
}
