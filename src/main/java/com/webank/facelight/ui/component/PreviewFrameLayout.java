/*
 * Stacks four full-size children in the order they are added (camera view, blur image, wave, debug
 * view), so each later child draws over the earlier ones. The blur, wave and debug layers start
 * hidden. The height is forced from the width through aspectRatio. setPreviewSize must be called
 * before transformRect can map rectangles from frame coordinates to view coordinates.
 */
package com.webank.facelight.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.webank.mbank.wecamera.view.WeCameraView;

/**
 * 预览区: 相机画面、模糊的最后一帧、上传水波与调试画面叠放, 高度按宽高比; 把转正后的帧坐标换成本视图的坐标
 * (等比缩放后居中裁剪).
 */
public class PreviewFrameLayout extends FrameLayout {

    /**
     * 调试时显示检测到的帧的亮度.
     */
    public static class DebugView extends View {
        /**
         * Grayscale bitmap of the last frame; null until drawFrame is first called.
         */
        private Bitmap frame;
        private int rotation;
        private boolean mirror;

        public DebugView(Context context) {
            super(context);
        }

        public void drawFrame(byte[] nv21, int width, int height) {
            // Uses only the first width * height bytes, which are the NV21 luma plane, and copies
            // each luma value into red, green and blue. nv21 must hold at least that many bytes.
            // Example: luma 0x80 gives opaque gray 0xff808080.
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int luma = nv21[i] & 0xff;
                pixels[i] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
            frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (frame != null) {
                canvas.save();
                // Rotates the canvas, then mirrors it horizontally, both around the view's center,
                // and then stretches the frame to the view bounds.
                canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
                canvas.scale(mirror ? -1 : 1, 1, getWidth() / 2f, getHeight() / 2f);
                canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), new Paint());
                canvas.restore();
            }
        }
    }

    private final WeCameraView cameraView;
    private final ImageView blurView;
    private final DynamicWave dynamicWave;
    private final DebugView debugView;
    /**
     * Zero or a negative value leaves measuring to the normal spec.
     */
    private double aspectRatio;
    private int previewWidth;
    private int previewHeight;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraView = new WeCameraView(context);
        blurView = new ImageView(context);
        blurView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blurView.setVisibility(GONE);
        dynamicWave = new DynamicWave(context);
        dynamicWave.setVisibility(GONE);
        debugView = new DebugView(context);
        debugView.setVisibility(GONE);
        addView(cameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(blurView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(dynamicWave, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(debugView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 高与宽之比.
     */
    public void setAspectRatio(double ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: a width of 1080 with ratio 4/3 forces an exact height of 1440.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * aspectRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public DynamicWave getDynamicWave() {
        return dynamicWave;
    }

    public WeCameraView getCameraView() {
        return cameraView;
    }

    public DebugView getDebugView() {
        return debugView;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * 转正(竖屏)后的帧上的矩形在本视图中的位置.
     */
    public RectF transformRect(Rect rect) {
        // The frame is treated as upright portrait, so the shorter preview side is its width. A
        // preview size of 0 returns the rect unchanged.
        float frameWidth = Math.min(previewWidth, previewHeight);
        float frameHeight = Math.max(previewWidth, previewHeight);
        if (frameWidth == 0) {
            return new RectF(rect);
        }
        // Scales by the larger factor so the frame covers the view, then centers it and crops the
        // overflow. Example: preview 640x480 in a 1080x1200 view gives scale max(2.25, 1.875) =
        // 2.25, dx 0 and dy -120, so (100,100,200,200) maps to (225,105,450,330).
        float scale = Math.max(getWidth() / frameWidth, getHeight() / frameHeight);
        float dx = (getWidth() - frameWidth * scale) / 2;
        float dy = (getHeight() - frameHeight * scale) / 2;
        return new RectF(rect.left * scale + dx, rect.top * scale + dy, rect.right * scale + dx, rect.bottom * scale + dy);
    }

    public void setBlurImageView(Bitmap bitmap) {
        blurView.setImageBitmap(bitmap);
    }

    public void showBlurImage() {
        blurView.setVisibility(VISIBLE);
    }

    public void setDebugRotation(int rotation, boolean mirror) {
        // The values are only stored; they take effect the next time the debug view draws.
        debugView.rotation = rotation;
        debugView.mirror = mirror;
    }

    public void showDebugView() {
        debugView.setVisibility(VISIBLE);
    }
}
