/*
 * Static helpers for device and app details, unit conversion, clipboard and status bar styling.
 * Several methods only forward to another: dp2px and dpToPx to dip2px, initWindow and
 * setDefaultStatusBar to setupWindow. The status bar methods differ in how they treat system UI
 * flags: setLightStatusBar ORs its flag into the existing ones, while setImmersiveStatusBar
 * replaces them all, so call order decides the final look.
 */
package cn.talrolor.lib.util.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.talrolor.lib.util.context.AppContextHolder;

/**
 * 设备与应用信息.
 */
public class DevicesUtils {

    /**
     * @return the name of the process with this pid, or null when it cannot be found
     */
    public static String getProcessName(int pid) {
        // Uses the globally held app context rather than a parameter; returns null when it is not
        // yet set, when the process list is unavailable, or when no running process has this pid.
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name; an id of 0 means it is
        // absent, and the height is then reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: density
        // 2.75 and 10 dp give 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * 白色状态栏、深色图标, 在 setContentView 之前调用.
     */
    public static void setupWindow(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clearing the translucent flag lets the white status bar color take effect on
            // Lollipop and later; the dark icons are added only from M on.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.WHITE);
        }
        setLightStatusBar(window);
    }

    public static void initWindow(Activity activity) {
        setupWindow(activity);
    }

    public static void setDefaultStatusBar(Activity activity) {
        setupWindow(activity);
    }

    /**
     * 沉浸式: 内容延伸到透明的状态栏下.
     */
    public static void setImmersiveStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        // Sets the whole flag value, dropping any light status bar flag set before; call
        // adjustImmersiveForLogin afterwards to get dark icons back.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * 浅色的登录页在沉浸式状态栏上用深色图标.
     */
    public static void adjustImmersiveForLogin(Activity activity) {
        setLightStatusBar(activity.getWindow());
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private static void setLightStatusBar(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // ORs the flag in so flags already set by other calls stay in place.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Any failure of the lookup yields null, which getVersionCode turns into 0 and getVersionName
     * into an empty string.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
