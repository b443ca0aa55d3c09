/*
 * Camera screen that drives a shared CameraHelper from the surface lifecycle callbacks. The camera
 * opens when the surface is created, the preview is sized and started when the surface changes,
 * and the camera is released when the surface is destroyed and again in onDestroy. Touches become
 * focus areas, and the take button captures through the helper. The result comes back through
 * onTakeComplete, which either returns the path to the caller or restarts the preview.
 */
package cn.valvofen.lib.photo.activity;

import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.talrolor.lib.util.toast.ToastUtils;
import cn.valvofen.lib.photo.R;
import cn.valvofen.lib.photo.easyphotos.utils.CameraHelper;
import cn.valvofen.lib.photo.easyphotos.utils.FastClick;
import cn.valvofen.lib.photo.easyphotos.utils.FocusView;
import cn.valvofen.lib.photo.picker.TakePhotoCallback;

/**
 * 拍照页面: 预览相机画面, 点按对焦, 切换前后摄像头; 拍照后以 "path" 返回图片路径.
 */
public class CustomCameraActivity extends FragmentActivity implements SurfaceHolder.Callback,
        View.OnClickListener, Camera.AutoFocusCallback, TakePhotoCallback {
    /** 竖屏预览的角度 */
    private static final int PREVIEW_ORIENTATION = 90;

    private SurfaceView surfaceView;
    private FocusView focusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);
        surfaceView = findViewById(R.id.camera_surface);
        focusView = findViewById(R.id.camera_focus);
        // Registering the callback here ties opening and releasing the camera to the surface
        // lifecycle rather than to resume and pause.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is triggered only on finger-up, and returning true consumes the whole
                // gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    focusAt(event.getX(), event.getY());
                }
                return true;
            }
        });
        findViewById(R.id.camera_take).setOnClickListener(this);
        findViewById(R.id.camera_switch).setOnClickListener(this);
        findViewById(R.id.camera_back).setOnClickListener(this);
    }

    /**
     * 对焦到点按处: the view point is turned into the camera's -1000..1000 area space, and the
     * focus frame is shown there until the camera reports.
     */
    private void focusAt(float x, float y) {
        // For example, a tap at x=540 on a 1080-wide view gives 540/1080*2000-1000 = 0, the
        // center, and x=0 gives -1000.
        Point point = new Point((int) (x / surfaceView.getWidth() * 2000 - 1000),
                (int) (y / surfaceView.getHeight() * 2000 - 1000));
        // The frame is shown and autofocus is started only when the helper accepts the focus area.
        if (CameraHelper.getInstance().focusAt(point)) {
            // Offsets by half the frame size so that the frame is centered on the tap.
            focusView.setX(x - focusView.getWidth() / 2f);
            focusView.setY(y - focusView.getHeight() / 2f);
            focusView.setVisibility(View.VISIBLE);
            CameraHelper.getInstance().autoFocus(this);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The frame is hidden whether focusing succeeded or not.
        focusView.setVisibility(View.GONE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraHelper.getInstance().openCamera(holder, this, PREVIEW_ORIENTATION);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CameraHelper.getInstance().configureAndStartPreview(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraHelper.getInstance().releaseCamera();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.camera_take) {
            // FastClick filters out rapid repeated taps on the shutter.
            if (!FastClick.isFastClick()) {
                CameraHelper.getInstance().takePhoto(this, null, this);
            }
        } else if (id == R.id.camera_switch) {
            // Passes the current surface size so the switched camera's preview can be configured
            // without waiting for surfaceChanged.
            CameraHelper.getInstance().switchCamera(surfaceView.getHolder(), this, PREVIEW_ORIENTATION,
                    surfaceView.getWidth(), surfaceView.getHeight());
        } else if (id == R.id.camera_back) {
            finish();
        }
    }

    @Override
    public void onTakeComplete(boolean isSuccess, String imagePath, String errorMsg) {
        if (isSuccess) {
            setResult(RESULT_OK, new Intent().putExtra("path", imagePath));
            finish();
        } else {
            // The capture stopped the preview; it starts again for another try.
            ToastUtils.show(this, errorMsg, false);
            CameraHelper.getInstance().startPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here as well as in surfaceDestroyed covers either order of teardown. The
        // shutter sound is freed only here.
        CameraHelper.getInstance().releaseCamera();
        CameraHelper.getInstance().releaseShutterSound();
    }
}
