/*
 * Shows or hides the soft keyboard for a view through the InputMethodManager fetched from the
 * view's context.
 */
package cn.talrolor.lib.util.system;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘显示与隐藏.
 */
public class KeyboardUtils {

    public static void show(View view) {
        // The view takes focus first, since the input method serves the focused view.
        view.requestFocus();
        imm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hide(View view) {
        imm(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager imm(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
