package com.tencent.youtufacelive.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;

/**
 * Stand-in for Tencent YouTu's face-live library: rectangles between preview, screen and camera
 * metering space, window brightness, and the model check (the stand-in engine needs no model
 * files; a given model folder must exist).
 */
public class YTUtils {

    private static String appVersion;

    public static Rect trans2ScreenRect(Context context, int previewWidth, int previewHeight, Rect rect) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scale = Math.max((float) metrics.widthPixels / previewWidth, (float) metrics.heightPixels / previewHeight);
        return new Rect((int) (rect.left * scale), (int) (rect.top * scale), (int) (rect.right * scale), (int) (rect.bottom * scale));
    }

    public static Rect translateToMeteringAreaCoordinate(int width, int height, Rect rect) {
        return new Rect(area(rect.left, width), area(rect.top, height), area(rect.right, width), area(rect.bottom, height));
    }

    private static int area(int value, int size) {
        return Math.max(-1000, Math.min(1000, size == 0 ? 0 : value * 2000 / size - 1000));
    }

    public static void setAppBrightness(Activity activity, int brightness) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(params);
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static boolean initModel(Context context) {
        return context != null;
    }

    public static boolean initModel(Context context, String modelPath) {
        return context != null && new File(modelPath).isDirectory();
    }
}
