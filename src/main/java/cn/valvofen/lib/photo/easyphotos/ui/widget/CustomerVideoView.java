/*
 * A VideoView whose measured size can be pinned to a given width and height, while the parent's
 * measure spec still bounds it.
 */
package cn.valvofen.lib.photo.easyphotos.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 按给定宽高测量的 VideoView (预览页按视频帧的大小设置).
 */
public class CustomerVideoView extends VideoView {
    private int measureWidth;
    private int measureHeight;

    public CustomerVideoView(Context context) {
        super(context);
    }

    public CustomerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until a size is set (or with 0), the view measures as a VideoView does.
     */
    public void setMeasure(int width, int height) {
        this.measureWidth = width;
        this.measureHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureWidth > 0 && measureHeight > 0) {
            // resolveSize respects the parent's spec. An AT_MOST limit of 500 with a wanted 800
            // gives 500, an EXACTLY spec wins outright, and UNSPECIFIED keeps the wanted size.
            setMeasuredDimension(resolveSize(measureWidth, widthMeasureSpec), resolveSize(measureHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
