/*
 * Centered indeterminate spinner inside a FrameLayout. setSize and setBottomMargin edit the
 * spinner's existing layout params and reapply them, so both values are in pixels and neither call
 * undoes the other.
 */
package cn.talrolor.lib.widget.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 加载中: 居中的转圈, 尺寸和底边距可调(像素)
 */
public class LoadingView extends FrameLayout {
    private final ProgressBar progressBar;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setSize(int width, int height) {
        // The cast holds because the constructor added the bar with FrameLayout.LayoutParams.
        LayoutParams params = (LayoutParams) progressBar.getLayoutParams();
        params.width = width;
        params.height = height;
        progressBar.setLayoutParams(params);
    }

    public void setBottomMargin(int bottomMargin) {
        LayoutParams params = (LayoutParams) progressBar.getLayoutParams();
        // With center gravity, the bottom margin is subtracted from the centered top position, so
        // the spinner moves up by that many pixels.
        params.bottomMargin = bottomMargin;
        progressBar.setLayoutParams(params);
    }
}
