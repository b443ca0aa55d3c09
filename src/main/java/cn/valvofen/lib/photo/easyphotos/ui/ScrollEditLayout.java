/*
 * A NestedScrollView that never intercepts touches, so a child always sees a gesture first and the
 * view scrolls itself only through touches no child consumes.
 */
package cn.valvofen.lib.photo.easyphotos.ui;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollEditLayout extends NestedScrollView{
    public ScrollEditLayout(Context context) {
        super(context);
    }

    public ScrollEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps a drag from being taken over partway through a child's gesture.
        return false;
    }
}
