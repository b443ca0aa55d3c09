/*
 * Image cropper: a full-size child ImageView shows a bitmap through one shared Matrix, and this
 * layout draws a dim shade with a square hole and a white border on top. fitFrame places the
 * centered square frame and resets the matrix so the image just covers it. One-finger drags
 * translate the same matrix and pinches scale it. clip draws the bitmap through that matrix into a
 * bitmap the size of the frame, so the saved image matches the screen. fitFrame runs on both
 * setImageSrc and size changes and does nothing until the view has a size.
 */
package cn.talrolor.lib.qrcode.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * 裁剪视图: 图片可拖动、双指缩放, clip()裁出中间方框内的部分
 */
public class ClipViewLayout extends FrameLayout {
    /**
     * Margin on each side of the frame, multiplied by display density.
     */
    private static final float FRAME_MARGIN_DP = 20f;
    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float lastX;
    private float lastY;

    public ClipViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Black at alpha 0x99 (about 60% opaque).
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A 2 dp border, in pixels.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the gesture focus keeps the point under the fingers in place;
                // postScale builds on the current drag and zoom.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setImageSrc(Uri uri) {
        // Cleared first, so a null uri or a read failure leaves no image and clip returns null.
        bitmap = null;
        if (uri != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("ClipViewLayout", "Cannot read image: " + uri, e);
            }
        }
        imageView.setImageBitmap(bitmap);
        fitFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitFrame();
    }

    /**
     * 方框居中; 图片缩放到刚好铺满方框, 居中放置
     */
    private void fitFrame() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // For example 1080x1920 at density 3: side = 1080 - 2*20*3 = 960, frame from (60,480) to
        // (1020,1440).
        float side = Math.min(width, height) - 2 * FRAME_MARGIN_DP * getResources().getDisplayMetrics().density;
        frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        if (bitmap != null) {
            // The larger ratio makes the shorter image side equal the frame side: a 2000x1000
            // image with side 960 gives ratios 0.48 and 0.96, picks 0.96, and shows 1920x960,
            // which covers the frame.
            float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
            matrix.setScale(scale, scale);
            // Moves the scaled image so its center is at the frame center.
            matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2, frame.centerY() - bitmap.getHeight() * scale / 2);
            imageView.setImageMatrix(matrix);
        }
        // Redraws the shade even with no image, since the frame may have moved.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Dragging happens only with one finger and no pinch in progress; the shift is measured
        // from the last stored position.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            imageView.setImageMatrix(matrix);
        }
        // When the first finger lifts, the finger that stays is index 1 in this event, so its
        // position is stored instead, which avoids a jump on the next move.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);
        // Every event is consumed so the view keeps getting moves after ACTION_DOWN.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (frame.isEmpty()) {
            return;
        }
        Path shade = new Path();
        // Even-odd fill turns the inner rectangle into a hole, so only the area outside the frame
        // is shaded.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addRect(frame, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(frame, borderPaint);
    }

    /**
     * @return 方框内的图片(未布局时为整张图片), 没有图片时为null
     */
    public Bitmap clip() {
        if (bitmap == null || frame.isEmpty()) {
            return bitmap;
        }
        // The output is the frame's size in view pixels, e.g. 960x960, not the bitmap's
        // resolution.
        Bitmap clipped = Bitmap.createBitmap(Math.round(frame.width()), Math.round(frame.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clipped);
        // White fills any part of the frame the image no longer covers after a drag.
        canvas.drawColor(Color.WHITE);
        // Shifting by the frame's top-left makes the same matrix used on screen land the frame at
        // the origin.
        canvas.translate(-frame.left, -frame.top);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return clipped;
    }
}
