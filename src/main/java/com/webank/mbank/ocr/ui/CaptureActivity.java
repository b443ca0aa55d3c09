/*
 * Runs one document scan. onCreate applies the title bar settings, starts the detect thread,
 * creates the CameraManager and arms the scan timeout. surfaceCreated records the preview position
 * and starts the camera, with frames sent to the detect handler. Every exit, whether timeout,
 * camera error, back press or finishCapture, goes through end. end reports the code and message
 * held in OcrSettings to the result listener once, then finishes the page. onDestroy stops the
 * timeout, the camera and the detect thread.
 */
package com.webank.mbank.ocr.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.webank.facelight.R;
import com.webank.mbank.ocr.OcrSettings;
import com.webank.mbank.ocr.capture.CameraManager;
import com.webank.mbank.ocr.ui.component.PreviewMaskView;

import java.lang.ref.WeakReference;

/**
 * 证件扫描页: 打开后置相机, 预览帧交给检测线程; 识别成功、失败、超时或取消都经 OcrSettings 的结果回调交回并结束页面.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Set in onCreate from the wall clock, in milliseconds.
     */
    public long startTime;

    private final OcrSettings settings = OcrSettings.getInstance();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraManager cameraManager;
    private HandlerThread detectThread;
    private Handler detectHandler;
    private PreviewMaskView maskView;
    private SurfaceView surfaceView;
    /**
     * Starts true and changes only through setTipEnabled.
     */
    private boolean tipEnabled = true;
    /**
     * Guards end, so the listener is called at most once per page.
     */
    private boolean ended;

    /**
     * Posted on the main handler with the scan time limit, 20000 ms by default, and removed in end
     * and onDestroy.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            settings.setErrorCode("-30001");
            settings.setErrorMsg("扫描超时");
            showFailure(settings.getTip());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wbocr_activity_capture);
        View titleBar = findViewById(R.id.wbocr_title_bar);
        if (!TextUtils.isEmpty(settings.getTitleBarColor())) {
            // The color must be a string Color.parseColor accepts, such as #RRGGBB; any other
            // string throws IllegalArgumentException.
            titleBar.setBackgroundColor(Color.parseColor(settings.getTitleBarColor()));
        }
        if (!TextUtils.isEmpty(settings.getTitleBarContent())) {
            ((TextView) findViewById(R.id.wbocr_title)).setText(settings.getTitleBarContent());
        }
        findViewById(R.id.wbocr_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        maskView = (PreviewMaskView) findViewById(R.id.wbocr_mask);
        surfaceView = (SurfaceView) findViewById(R.id.wbocr_preview);
        startTime = System.currentTimeMillis();
        // Started before the surface callback is added, so detectHandler exists when
        // surfaceCreated passes it to the camera.
        detectThread = new HandlerThread("ocr-detect");
        detectThread.start();
        detectHandler = new Handler(detectThread.getLooper());
        // The last argument is true only in bank card mode.
        cameraManager = new CameraManager(new WeakReference<>(this), new CameraManager.CameraErrorCallback() {
            @Override
            public void onCameraError(CameraManager.CameraError error) {
                settings.setErrorCode(String.valueOf(error.getErrorCode()));
                settings.setErrorMsg(error.getErrorMessage());
                showFailure(settings.getTip());
            }
        }, settings.getSdkType() == OcrSettings.SdkType.WBOCRSDKTypeBankSide);
        surfaceView.getHolder().addCallback(this);
        mainHandler.postDelayed(timeout, settings.getTimeLimit());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int[] location = new int[2];
        surfaceView.getLocationOnScreen(location);
        // Screen rectangle of the preview: a view at (0, 200) sized 1080 by 1440 gives Rect(0,
        // 200, 1080, 1640).
        settings.setPreviewRectOnScreen(new Rect(location[0], location[1],
                location[0] + surfaceView.getWidth(), location[1] + surfaceView.getHeight()));
        // The driver opens on this holder first, then frames are routed to the detect handler,
        // then preview starts.
        cameraManager.openDriver(holder);
        cameraManager.requestPreviewFrame(detectHandler);
        cameraManager.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is also closed in end and onDestroy, so closeDriver can run more than once.
        cameraManager.closeDriver();
    }

    /**
     * 人像面(行驶证为正页)时为 true.
     */
    public boolean isIdCard() {
        // Every mode except WBOCRSDKTypeBackSide returns true, bank card mode included.
        return settings.getSdkType() != OcrSettings.SdkType.WBOCRSDKTypeBackSide;
    }

    public PreviewMaskView getMaskView() {
        return maskView;
    }

    public boolean isTipEnabled() {
        return tipEnabled;
    }

    public void setTipEnabled(boolean tipEnabled) {
        this.tipEnabled = tipEnabled;
    }

    public void finishCapture() {
        // Reports whatever code and message OcrSettings holds; after startScan these are null
        // unless something has set them.
        end();
    }

    public void showFailure(final String tip) {
        // runOnUiThread moves the mask update and end onto the UI thread, or runs them at once
        // when already there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                maskView.setTipInfo(tip);
                maskView.invalidate();
                // The tip is drawn, but end finishes the page right after it.
                end();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called; the cancel goes through end, so the listener receives -30002.
        settings.setErrorCode("-30002");
        settings.setErrorMsg("用户取消");
        end();
    }

    private void end() {
        if (ended) {
            return;
        }
        ended = true;
        // Removing the timeout keeps it from firing after a result has been reported.
        mainHandler.removeCallbacks(timeout);
        cameraManager.closeDriver();
        if (settings.getResultListener() != null) {
            // Called before finish(), on the thread that reached end.
            settings.getResultListener().onFinish(settings.getErrorCode(), settings.getErrorMsg());
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeated here for a page destroyed without end; in that case the result listener is not
        // called.
        mainHandler.removeCallbacks(timeout);
        cameraManager.closeDriver();
        // quit drops any work still pending on the detect looper.
        detectThread.quit();
    }
}
