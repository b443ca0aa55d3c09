/*
 * Keeps the activity's content frame as tall as the window's visible display area, optionally plus
 * the status bar height, and checks again on every global layout. attach registers a listener and
 * keeps no reference, so the resizer lives as long as the view tree observer holds that listener.
 */
package cn.talrolor.lib.webview.core.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import cn.talrolor.lib.util.system.DevicesUtils;

public class PaddedContentResizer {
    private final View contentView;

    public static void attach(Activity activity, boolean addStatusBarHeight) {
        // The instance is dropped here; the listener registered in the constructor keeps it
        // reachable.
        new PaddedContentResizer(activity, addStatusBarHeight);
    }

    private final boolean addStatusBarHeight;
    private final int statusBarHeight;

    private int lastHeight;
    private ViewGroup.LayoutParams contentParams;

    private PaddedContentResizer(Activity activity, boolean addStatusBarHeight) {
        contentView = activity.findViewById(android.R.id.content);
        this.addStatusBarHeight = addStatusBarHeight;
        statusBarHeight = DevicesUtils.getStatusBarHeight(activity);
        // This params object is changed in place by resize.
        contentParams = contentView.getLayoutParams();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize(getVisibleHeight());
            }
        });
    }

    private void resize(int visibleHeight) {
        // For example, a 1200 px visible frame with a 72 px status bar gives a height of 1272 when
        // addStatusBarHeight is true.
        if (addStatusBarHeight)
            visibleHeight += statusBarHeight;
        // Comparing with the last height keeps the requestLayout from setting off endless resizes
        // through the next global layout; lastHeight starts at 0, so the first pass always
        // applies.
        if (visibleHeight != lastHeight) {
            contentParams.height = visibleHeight;
            contentView.requestLayout();
            lastHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // The visible frame leaves out areas covered by system bars or the soft keyboard.
        return rect.bottom - rect.top;
    }
}
