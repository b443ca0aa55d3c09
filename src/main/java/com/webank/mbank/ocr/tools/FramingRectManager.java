/*
 * Holds the capture geometry shared across the process: the real screen size, the camera preview
 * size and cached on-screen guide rectangles for ID cards and bank cards. The single instance is
 * created lazily and keeps the first Context passed to getInstance. Each guide rectangle is
 * computed once from a screen size and then reused. computePreviewCaptureRect maps a rectangle
 * from screen pixels into preview-frame pixels, using the preview rectangle, preview size and
 * display orientation that other code stores in OcrSettings.
 */
package com.webank.mbank.ocr.tools;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.webank.common.log.Logger;
import com.webank.mbank.ocr.OcrSettings;

/**
 * 拍摄区域管理类
 */
public class FramingRectManager {

    private static final String TAG = "com.webank.mbank.ocr.d.a";
    private Rect idCardFramingRect;
    private Rect idCardPreviewRect;
    private Rect bankCardFramingRect;
    private Rect bankCardPreviewRect;
    private static FramingRectManager instance;
    private Point screenSize;
    /**
     * Set by CameraConfigurationManager.initialize after its first search and reused by every
     * later camera session.
     */
    private Point previewSize;
    private Context context;

    private FramingRectManager(Context context) {
        super();
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; later calls ignore their
     * context argument.
     */
    public static synchronized FramingRectManager getInstance(Context context) {
        if (instance == null) {
            instance = new FramingRectManager(context);
        }
        return instance;
    }

    /**
     * 截图区域缩放到预览区域
     *
     * @param scaleWidth  scaleW
     * @param scaleHeight scaleH
     * @return 预览区域
     */
    private Rect scaleRect(Rect originalRect, float scaleWidth, float scaleHeight) {
        // Each edge is divided by its factor, so with a factor of 2 an edge at 400 becomes 200;
        // the int casts truncate toward zero.
        int top = (int) (originalRect.top / scaleWidth); // y2y
        int left = (int) (originalRect.left / scaleHeight); // x2x
        int bottom = (int) (originalRect.bottom / scaleWidth); // y2y
        int right = (int) (originalRect.right / scaleHeight); // x2x
        return new Rect(top, left, bottom, right);
    }

    /**
     * Computes preview capture rect.
     *
     * @param captureRect         calculated capture rect
     * @param previewRectOnScreen preview rect of screen
     * @param colorWidth          the color of width
     * @param colorHeight         the color of height
     * @return the rect
     */
    public static Rect computePreviewCaptureRect(
            Rect captureRect,
            Rect previewRectOnScreen,
            int colorWidth,
            int colorHeight
    ) {
        Logger.i(TAG, "yt2ScreenRect ytRect " + captureRect.toString());
        Logger.i(TAG, "yt2ScreenRect previewRectOnScreen " + previewRectOnScreen.toString());

        // Shifts the rectangle so it is relative to the preview's on-screen origin; a left edge of
        // 90 inside a preview that starts at 20 becomes 70.
        Rect captureRectInPreviewScale = new Rect(captureRect.left - previewRectOnScreen.left,
                captureRect.top - previewRectOnScreen.top,
                captureRect.left - previewRectOnScreen.left + captureRect.width(),
                captureRect.top - previewRectOnScreen.top + captureRect.height());
        Logger.i(TAG, "captureRectInPreviewScale" + captureRectInPreviewScale.toString());

        // 旋转
        if (OcrSettings.getInstance().getDisplayOrientation() == 90 || OcrSettings.getInstance().getDisplayOrientation() == 270) {
            // At 90 or 270 degrees the camera frame is turned against the screen, so the frame's
            // width pairs with the preview's on-screen height and its height with the on-screen
            // width.
            int colorTemp = colorHeight;
            colorHeight = colorWidth;
            colorWidth = colorTemp;
        }

        Logger.i(TAG, "colorWidth" + colorWidth);
        Logger.i(TAG, "colorHeight" + colorHeight);

        // Factors from on-screen preview pixels to frame pixels. A zero-sized preview rectangle
        // gives an infinite factor.
        float scaleWidth = (float) colorWidth / (previewRectOnScreen.width() * 1.0f);
        Logger.i(TAG, "scaleWidth" + scaleWidth);
        float scaleHeight = (float) colorHeight / (previewRectOnScreen.height() * 1.0f);
        Logger.i(TAG, "scaleHeight" + scaleHeight);

        RectF rectF = new RectF(captureRectInPreviewScale);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.mapRect(rectF);

        Logger.i(TAG, "yt2ScreenRect rectF=" + rectF.toString());
        float left = 0;
        float top = 0;
        float w = 0;
        float h = 0;
        // Example at 90 degrees: preview on screen is 0,0-1080,1920 and the frame is 1920x1080,
        // swapped to 1080x1920, so both factors are 1.0. The guide 90,303-915,1616 then yields
        // left 303, top 90, width 1313 and height 825, that is 303,90-1616,915.
        switch (OcrSettings.getInstance().getDisplayOrientation()) {
            case 0:
                left = rectF.left;
                top = rectF.top;
                w = rectF.width();
                h = rectF.height();
                break;
            case 90:
                left = rectF.top;
                top = rectF.left;
                w = rectF.height();
                h = rectF.width();
                break;
            case 180:
                left = rectF.left;
                top = rectF.top;
                w = rectF.width();
                h = rectF.height();
                break;
            case 270:
                left = rectF.top;
                top = rectF.left;
                w = rectF.height();
                h = rectF.width();
                break;
            // Any other orientation leaves all four values at 0, so an empty rectangle at the
            // origin is returned.
            default:
                break;
        }

        return new Rect((int) left, (int) top, (int) (left + w), (int) (top + h));

    }

    public Point getPreviewSize() {
        return previewSize;
    }

    /**
     * 获取预览页上身份证的截取区域
     */
    public Rect getIdCardPreviewRect(float scaleWidth, float scaleHeight) {
        // The fallback reads the cached screenSize field, so getScreenSize must have run before
        // this if no guide rectangle is cached yet.
        if (idCardFramingRect == null) {
            idCardFramingRect = getIdCardFramingRect(screenSize);
        }
        // Recomputed on every call from the preview rectangle, size and orientation currently held
        // in OcrSettings, so it follows any change there.
        idCardPreviewRect = computePreviewCaptureRect(idCardFramingRect, OcrSettings.getInstance().getPreviewRectOnScreen(),
                OcrSettings.getInstance().getPreviewWidth(), OcrSettings.getInstance().getPreviewHeight());

        return idCardPreviewRect;
    }

    /**
     * 缩放截取范围
     *
     * @param ytRect      yt rect of ytRect
     * @param scaleWidth  scale width
     * @param scaleHeight scale height
     * @return yt2 rect of preview
     */
    public Rect scaleRectForPreview(
            Rect ytRect,
            float scaleWidth,
            float scaleHeight
    ) {
        return scaleRect(ytRect, scaleWidth, scaleHeight);
    }

    /**
     * 预览区域缩放到截图区域.
     */
    public Rect getPreviewCaptureRect(
            Rect captureRect,
            Rect previewRectOnScreen,
            int colorWidth,
            int colorHeight
    ) {
        Logger.i(TAG, "---getPreviewCaptureRect-----");
        return computePreviewCaptureRect(captureRect,
                previewRectOnScreen,
                colorWidth,
                colorHeight);
    }

    public void setPreviewSize(Point size) {
        this.previewSize = size;
    }

    public Point getScreenSize() {
        // The first result is cached for the life of the instance, so later rotation or window
        // changes do not update it.
        if (this.screenSize != null) {
            return this.screenSize;
        }

        int screenHeight = 0;
        int screenWidth = 0;
        WindowManager w = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
                screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // includes window decorations
            // (statusbar bar/menu bar)
            try {
                // From API 17, getRealSize fills in the full display size and overrides the
                // earlier values.
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                screenHeight = realSize.y;
                screenWidth = realSize.x;
            } catch (Exception ex) {
                // 获取失败时保留 DisplayMetrics 的尺寸
            }
        }

        this.screenSize = new Point(screenWidth, screenHeight);

        return this.screenSize;
    }

    public Rect getBankCardPreviewRect(float scaleWidth, float scaleHeight) {
        Log.d(TAG, "samroe---getPreviewCaptureRectForBankCard----");
        // Uses the same lazy fallback as the ID-card method, with the bank-card guide.
        if (bankCardFramingRect == null) {
            bankCardFramingRect = getBankCardFramingRect(screenSize);
        }
        bankCardPreviewRect = computePreviewCaptureRect(bankCardFramingRect, OcrSettings.getInstance().getPreviewRectOnScreen(), OcrSettings.getInstance().getPreviewWidth(), OcrSettings.getInstance().getPreviewHeight());

        return bankCardPreviewRect;
    }

    public Rect getIdCardFramingRect(Point screenSize) {
        // Once computed, the rectangle is cached, and the screenSize argument of later calls is
        // ignored.
        if (idCardFramingRect != null) {
            return idCardFramingRect;
        }
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        int leftOffset = DensityUtils.dpToPx(context, 30);
        int width = screenWidth - leftOffset - DensityUtils.dpToPx(context, 55);
        // The ID guide is taller than it is wide, at 86:54 upright. Example: a 1080x1920 screen
        // with offsets of 90 and 165 pixels gives width 825, height 825*86/54 = 1313 and top
        // (1920-1313)/2 = 303, so the guide is 90,303-915,1616.
        int height = (int) (width * 86.0 / 54.0);
        int topOffset = 0;

        // Capping keeps topOffset at zero or more. The width is not reduced to match, so the 86:54
        // ratio no longer holds after a cap.
        if (height > screenHeight) {
            height = screenHeight;
        }
        topOffset = (screenHeight - height) / 2;
        idCardFramingRect = new Rect(leftOffset,
                topOffset,
                leftOffset + width,
                height + topOffset);
        return idCardFramingRect;
    }

    /**
     * 获取扫描
     *
     * @return 预览页面获取扫描区域
     */
    public Rect getBankCardFramingRect(Point screenSize) {
        if (bankCardFramingRect != null) {
            return bankCardFramingRect;
        }

        Logger.i(TAG, "getBankFramingRect is null");
        int screenWidth = screenSize.x;
        int leftOffset = DensityUtils.dpToPx(context, 14);
        int topOffset = DensityUtils.dpToPx(context, 126);

        int width = screenWidth - leftOffset * 2;
        // The bank guide is wider than it is tall, at 86:54 landscape, with a fixed top offset and
        // no cap to the screen height. Example: 1080 px wide with offsets of 42 and 378 pixels
        // gives width 996 and height 996*54/86 = 625, so the guide is 42,378-1038,1003.
        int height = (int) (width * 54.0 / 86.0);

        bankCardFramingRect = new Rect(leftOffset,
                topOffset,
                leftOffset + width,
                height + topOffset);
        return bankCardFramingRect;
    }

}
