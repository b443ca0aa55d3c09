/*
 * Floating LinearLayout that the user drags inside its parent using raw touch coordinates. It
 * takes every touch away from its children and treats movement within the touch slop as a tap.
 * Past the slop, it moves itself by each delta, clamped to the parent's bounds. clickAction
 * records which kind the last gesture was, and the base touch handling still runs, so click
 * listeners fire in both cases.
 */
package cn.talrolor.lib.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 可在父布局内拖动的浮窗. 拖动后松手仍会触发点击, 点击处理中用isClickAction()区分
 */
public class DragView extends LinearLayout {
    /**
     * Platform distance in pixels that a touch must move before it counts as a drag.
     */
    private final int touchSlop;
    private float lastX;
    private float lastY;
    private boolean clickAction = true;

    public DragView(Context context) {
        this(context, null);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 最近一次触摸是点击, 而不是拖动
     */
    public boolean isClickAction() {
        return clickAction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches; every gesture goes to onTouchEvent, so the whole view
        // drags.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clickAction = true;
                // Uses raw screen coordinates, so the deltas are not affected by the view moving
                // under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                // Until the slop is passed, lastX and lastY stay at the press point, so this
                // measures total distance from the press. Example with slop 8: a move to 5 px
                // right stays a tap, and a later move to 10 px right has dx 10 and starts the
                // drag.
                if (clickAction && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    break;
                }
                clickAction = false;
                View parent = (View) getParent();
                // Clamped to the range 0 to parent width minus own width. Example: parent 1080,
                // view 200, x 950 plus dx 50 gives 1000, which becomes 880.
                setX(Math.max(0, Math.min(parent.getWidth() - getWidth(), getX() + dx)));
                setY(Math.max(0, Math.min(parent.getHeight() - getHeight(), getY() + dy)));
                // Once dragging, the reference point follows each event, so later deltas are per
                // event.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            default:
                break;
        }
        // The base handling still runs so click listeners fire; returning true keeps the rest of
        // the gesture coming to this view.
        super.onTouchEvent(event);
        return true;
    }
}
