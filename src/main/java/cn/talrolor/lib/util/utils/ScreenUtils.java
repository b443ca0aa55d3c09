/*
 * Caches display metrics once in static fields and converts dp to pixels from them, scaling
 * horizontal sizes against a 320 dp design width. Until initDisplay runs, density and
 * screenWidthDp are 0, so dpToPx and scaleToScreen return 0. The Context-taking helpers read live
 * metrics instead of the cache.
 */
package cn.talrolor.lib.util.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import cn.talrolor.lib.util.system.DevicesUtils;

/**
 * 执行界面适配的工具类
 */
public class ScreenUtils {

    public static int screenWidth;
    public static int screenHeight;
    public static int screenWidthDp;
    public static int screenHeightDp;
    public static float density;
    private static boolean initialized = false;

    /**
     * 初始化显示设备屏幕的有关参数
     */
    public static void initDisplay(final Context context) {
        // The flag is set before the metrics are read, so only the first call with a non-null
        // context stores values.
        if (initialized || context == null)
            return;

        initialized = true;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        screenWidthDp = (int)(screenWidth / dm.density);
        screenHeightDp = (int)(screenHeight / dm.density);

    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds positive values to nearest: 15 dp at density 1.5
        // gives 22.5 + 0.5 = 23 px.
        return (int)(dp * density + 0.5f);
    }

    /**
     * 根据320dp时的标准设置的UI单位，自动转为按当前屏幕大小适配后的px单位
     */
    public static int scaleToScreen(final float value) {
        // With screenWidthDp 360, 16 becomes 16 * 360 / 320 = 18 dp, which at density 3.0 is 54
        // px. The initial 10 is always overwritten.
        int res = 10;
        float screenValue = value;
        if (screenWidthDp != 320) {
            screenValue = value * screenWidthDp / 320;
        }
        res = dpToPx(screenValue);
        return res;
    }

    public static void setAdaptedPadding(View view, float left, float top,
                                         float right, float bottom) {
        view.setPadding(scaleToScreen(left), dpToPx(top), scaleToScreen(right),
                dpToPx(bottom));
    }


    public static int contextDpToPx(Context mContext, float dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int calcItemWidth(Context mContext, int margin, int iteNum, int iteMar){
        // A 1080 px screen with margin 30, 3 items and gap 15 gives (1080 - 60 - 30) / 3 = 330;
        // iteNum 0 throws ArithmeticException.
        return (DevicesUtils.getScreenWidth(mContext) - (2 * margin) - ((iteNum - 1) * iteMar)) / iteNum ;
    }

    public static boolean isLargeScreen(Context context) {
        if (context == null) {
            return false;
        }
        // Only density above 2.0 counts as large: 2.0 yields exactly 320 and returns false, while
        // 3.0 yields 480 and returns true.
        float density = context.getResources().getDisplayMetrics().density;

        // 1.5 * 160 = 240, 2.0 * 160 = 320
        if ((int) (density * 160) > 320) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @description Get adapted height with given [379/1080] proportion
     **/
    public static int getAdaptedHeight(Activity activity , boolean hasStatusBar) {
        // A 1080 px wide screen gives 379 px; with hasStatusBar, the status bar height from
        // DevicesUtils is added.
        int res = (int) (DevicesUtils.getScreenWidth((Context) activity) * 379.0f / 1080.0f);
        if (hasStatusBar) {
            res = res + DevicesUtils.getStatusBarHeight(activity);
        }
        return res;
    }

}
