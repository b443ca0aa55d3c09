/*
 * Resizes the first child of the activity's content frame to the visible window height while the
 * soft keyboard seems open, and back to the full root height otherwise. It reacts to every global
 * layout, and attach keeps no reference, so the listener alone keeps it alive.
 */
package cn.talrolor.lib.webview.core.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class SoftKeyboardResizer {

    private View contentView;
    private int lastVisibleHeight;
    private ViewGroup.LayoutParams contentParams;

    public static void attach(Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {
        ViewGroup contentContainer = (ViewGroup) activity.findViewById(android.R.id.content);
        // Content must already be set; with an empty content frame this child is null and the next
        // call throws.
        contentView = contentContainer.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustForKeyboard();
            }
        });
        // Fetched after the listener is registered, which is fine because the listener only runs
        // on a later layout pass.
        contentParams = contentView.getLayoutParams();
    }

    private void adjustForKeyboard() {
        int visibleHeight = getVisibleHeight();
        // Acts only when the visible height changes, starting from 0, so the first pass always
        // runs.
        if (visibleHeight != lastVisibleHeight) {
            int rootViewHeight = contentView.getRootView().getHeight();
            // For a 1920 px root and a 1000 px visible height this is 920, above 480, so the
            // content becomes 1000 px tall; with 1850 px visible it is 70, so the content takes
            // the full 1920.
            int keyboardHeight = rootViewHeight - visibleHeight;
            // Just a guess that if the keyboard height is larger than the quarter of whole display area,
            // the keyboard is visible
            if (keyboardHeight > (rootViewHeight / 4))
                contentParams.height = rootViewHeight - keyboardHeight;
            else
                contentParams.height = rootViewHeight;
            // The new layout causes another global layout, which the height check above then
            // skips.
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }
}
