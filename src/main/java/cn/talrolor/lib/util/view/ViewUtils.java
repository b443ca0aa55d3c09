/*
 * Helpers that change a view's margins or height through its layout params.
 */
package cn.talrolor.lib.util.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.talrolor.lib.util.system.DevicesUtils;

public class ViewUtils {


    /**
     * 动态设置控件的margin值
     *
     * @param v 目标控件
     * @param l left间距
     * @param t top间距
     * @param r right间距
     * @param b bottom间距
     */
    public static void setMargins2(View v, int l, int t, int r, int b) {
        // Views whose params lack margin support are left unchanged. requestLayout is needed
        // because setMargins only edits the params in place.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    public static void setHeightToThirdOfScreen(Context context, View view) {
        int phoneheight = DevicesUtils.getScreenHeight(context);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (phoneheight > 0) {
            // Example: a screen height of 1920 gives 640; if getScreenHeight returns zero or less,
            // the height stays unchanged.
            lp.height = (int) (phoneheight / 3.0f);
            view.setLayoutParams(lp);
        }
    }

    public static void setHeight(View view, int phoneheight) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only positive pixel values apply, so the negative MATCH_PARENT and WRAP_CONTENT cannot
        // be set through this method.
        if (phoneheight > 0) {
            lp.height = phoneheight;
            view.setLayoutParams(lp);
        }
    }
}
