/*
 * Runs one face-liveness verification screen: it opens the front camera, hands each preview frame
 * to a face detector, a video recorder and a liveness thread, then uploads the best photo, the
 * liveness data and an optional video and reports the outcome. The step methods (onPreview,
 * onFindFace, onLivePrepare, onFaceLive, onUpload2, onFinished and the error ones) implement the
 * step controller's callback and move the UI from preview through face finding, a 500 ms
 * best-photo window and the coloured mask animation to upload. Upload begins only once the mask
 * animation has ended and the liveness thread has delivered its data, whichever happens second,
 * through claimUpload. Results either switch the activity to the result fragment with a bundle or
 * go to the configured listener as a FaceVerifyResult before the activity finishes. Shared fields
 * such as faceCode, faceMsg, sign and retryFlag carry the outcome from the step that sets them to
 * the method that reports it.
 */
package com.webank.facelight.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.turingcam.TuringCallback;
import com.tencent.turingcam.TuringFaceDefender;
import com.tencent.youtuface.DataPack;
import com.tencent.youtuface.Timeval;
import com.tencent.youtuface.YoutuFaceReflect;
import com.tencent.youtufacelive.YTPreviewHandlerThread;
import com.tencent.youtufacelive.listeners.IYTMaskStateListener;
import com.tencent.youtufacelive.listeners.TickCallback;
import com.tencent.youtufacelive.tools.YTFaceLiveLogger;
import com.tencent.youtufacelive.tools.YTUtils;
import com.webank.analytics.core.Analytics;
import com.webank.common.log.Logger;
import com.webank.common.thread.ThreadOperate;
import com.webank.facelight.R;
import com.webank.facelight.config.FaceConfig;
import com.webank.facelight.core.BlurUtils;
import com.webank.facelight.core.CountDownTask;
import com.webank.facelight.core.FaceDataUtils;
import com.webank.facelight.core.FaceVerifySdk;
import com.webank.facelight.core.FrameDetector;
import com.webank.facelight.core.TimeoutTimer;
import com.webank.facelight.listener.FaceDetectCallback;
import com.webank.facelight.listener.FaceStateCallback;
import com.webank.facelight.request.BaseRequest;
import com.webank.facelight.request.FaceVerifyRequests;
import com.webank.facelight.request.TuringVerifyRequest;
import com.webank.facelight.result.FaceError;
import com.webank.facelight.result.FaceVerifyResult;
import com.webank.facelight.ui.FaceVerifyActivity;
import com.webank.facelight.ui.UiStepController;
import com.webank.facelight.ui.camera.ExposureSelector;
import com.webank.facelight.ui.camera.FocusSelector;
import com.webank.facelight.ui.camera.PictureSizeSelector;
import com.webank.facelight.ui.camera.PreviewSizeSelector;
import com.webank.facelight.ui.camera.RotationSelector;
import com.webank.facelight.ui.component.ConfirmDialog;
import com.webank.facelight.ui.component.DynamicWave;
import com.webank.facelight.ui.component.HeadBorderView;
import com.webank.facelight.ui.component.HomeWatcher;
import com.webank.facelight.ui.component.PreviewFrameLayout;
import com.webank.facelight.ui.component.PreviewMask;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;
import com.webank.mbank.wecamera.CameraListener;
import com.webank.mbank.wecamera.WeCamera;
import com.webank.mbank.wecamera.WeCameraBuilder;
import com.webank.mbank.wecamera.config.CameraSelection;
import com.webank.mbank.wecamera.config.feature.CameraFacing;
import com.webank.mbank.wecamera.config.feature.CropMode;
import com.webank.mbank.wecamera.config.selector.SelectorCombiner;
import com.webank.mbank.wecamera.config.selector.SelectorDefaults;
import com.webank.mbank.wecamera.config.update.CameraConfigBuilder;
import com.webank.mbank.wecamera.error.CameraErrorListener;
import com.webank.mbank.wecamera.error.CameraErrorRegistry;
import com.webank.mbank.wecamera.error.CameraException;
import com.webank.mbank.wecamera.hardware.CameraHandle;
import com.webank.mbank.wecamera.hardware.PreviewSession;
import com.webank.mbank.wecamera.hardware.SizeStrategy;
import com.webank.mbank.wecamera.hardware.v1.CameraDevice;
import com.webank.mbank.wecamera.hardware.v1.SimpleParamUpdater;
import com.webank.mbank.wecamera.log.CameraLogs;
import com.webank.mbank.wecamera.preview.PreviewFrame;
import com.webank.mbank.wecamera.preview.PreviewFrameListener;
import com.webank.mbank.wecamera.view.WeCameraView;
import com.webank.record.RecordManager;
import com.webank.record.util.FrameRotator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Passed as this to the step controller, to the head border view and to the frame detector, so
 * most of the public methods below are entered from those collaborators: the step methods move the
 * flow, and the tip, colour, border and rect methods let the detector and border drive the
 * on-screen prompts.
 */
public class FaceLiveFragment extends BaseFaceFragment implements FaceStateCallback,
        UiStepController.StepCallback, FragmentCallback {

    /**
     * Log tag for every log call in the class; the static nested listeners reach it as
     * FaceLiveFragment.TAG because they hold no outer instance.
     */
    private static final String TAG = "b";

    /**
     * SDK-wide settings and result listener, fetched in onCreate; compare type, colour mode,
     * result-page switches, voice, timing and the HTTP client all come from it, so it has to be
     * set before the views or any step method run.
     */
    private FaceVerifySdk config;
    private HomeWatcher homeWatcher;

    /**
     * Built in onCreate with this fragment as its callback; its current step gates which frames
     * reach the detector, stops uploadRecord once FINISHED, and makes onStart and onResume return
     * early after the flow has ended.
     */
    private UiStepController stepController;//步骤控制器


    private PreviewFrameLayout previewLayout;
    private HeadBorderView headBorder;
    private TextView tipText;
    private TextView customerTipText;
    private RelativeLayout longTipBackground;
    private TextView longTipText;
    private ImageView backImage;

    /**
     * Gets frames from handleFrame during the preview, find-face, prepare and sampled live steps,
     * collects the best photo between onLivePrepare and its countdown end, and is released in both
     * onStop and onFinished.
     */
    private FrameDetector frameDetector;//检测框架
    private SoundPool soundPool;

    private PreviewMask previewMask;
    private View commandHeightView;
    private View lightHeightView;
    /**
     * Set once the first frame seen in mask state 1 has been blurred and is never cleared, so
     * handleFrame shows at most one blurred still per fragment.
     */
    private boolean blurShown;
    /**
     * recordCountdown is the one-second timer from startRecord and findFaceCountdown is the 500 ms
     * best-photo window from onLivePrepare; both are cancelled and nulled in onStop and onFinished
     * so their onFinish cannot fire after the flow stops.
     */
    private CountDownTask recordCountdown, findFaceCountdown;

    /**
     * Scores copied from the compare response; a null score is replaced with placeholder text
     * before it reaches the result bundle or the listener.
     */
    private String liveRate, similarity;

    /**
     * Two-minute timer (120000 ms) started with the application context in onResume and stopped in
     * onPause.
     */
    private TimeoutTimer timeoutTimer = new TimeoutTimer(120000);
    /**
     * Built lazily by showExitDialog and then reused; several paths dismiss and null it, so the
     * next showExitDialog call builds a fresh one.
     */
    private ConfirmDialog exitDialog;
    /**
     * Becomes true on the first non-error camera result; onCameraResult uses it to tell a
     * first-open failure from a failure after the camera has already worked, though both map to
     * code 41003.
     */
    private boolean cameraReady = false;

    /**
     * Id returned by SoundPool.load in playVoice; releaseSound only stops and releases the pool
     * when this is positive.
     */
    private int soundId;
    /**
     * Read from the "isTryAgain" argument in onCreate; when true, onPreview resets the liveness
     * state and builds the liveness engine again.
     */
    private boolean isTryAgain;

    /**
     * Handler bound to the liveness thread's looper: message what 1 carries a preview frame and
     * what 2 tells the thread the mask animation ended. A null handler means no thread is running,
     * which both startPreviewThread and sendFrameToHandler test.
     */
    private Handler previewHandler;
    private YTPreviewHandlerThread previewThread;

    /**
     * faceCode, faceMsg, errorText and retryFlag are filled by whichever step fails or by the
     * upload response and are read when the result is built; retryFlag starts at "1" and local
     * failures set it to "0".
     */
    private String faceCode = null;
    private String faceMsg = null;
    private String errorText = null;
    private String retryFlag = "1";
    /**
     * Signature from the compare response; set only on the response paths and sent with both
     * success and failure results.
     */
    private String sign = null;
    /**
     * One bundle reused for the result fragment; successToResultPage and failToResultPage
     * overwrite the keys they use before switching.
     */
    private Bundle resultBundle = new Bundle();

    /**
     * Last mask state: -1 before or after a reset, then 0, 1 and 2, which the log texts call
     * start, detect delay and end. State 2 stops frame forwarding, and states 1 and 2 make the
     * no-face reset a no-op.
     */
    private int liveState = -1;
    /**
     * Sent with every frame as "angle"; nothing in this class changes it from 0.0.
     */
    private double frameAngle = 0.0;
    /**
     * A single VerifyResult reused for every camera report; reportError and onPreviewStarted
     * overwrite code and message just before calling onCameraResult.
     */
    private VerifyResult errorInfo = new VerifyResult();

    /**
     * Code and message pair read by onCameraResult: -1 and -2 are camera open or preview errors,
     * -10 is a bad video size, and any other code, including the 0 sent when preview starts, marks
     * the camera ready.
     */
    public class VerifyResult {
        private int code = 0;
        private String message = null;

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String s) {
            this.message = s;
        }

        /**
         * Back to code 0 with no message; initViews calls it so a reused fragment starts from a
         * clean report.
         */
        public void reset() {
            this.code = 0;
            this.message = null;
        }

        public int getCode() {
            return this.code;
        }

        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Light sensor fields are only set when the model loads in onCreate; the register and
     * unregister calls in onResume and onPause check config.hasLightSensor first.
     */
    private SensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * liveData is the liveness payload from the thread's upload or tolerated-error callback;
     * lightLux is the last clamped lux reading as text, with "300" used at upload when it is empty
     * or "0".
     */
    private String liveData;
    private String lightLux;
    /**
     * Path of the recorded video, taken from RecordManager in onCameraOpened when recording is on;
     * checkRecordFile and the no-face reset read it through getRecordFilePath.
     */
    private String videoPath;
    /**
     * maskFinished and liveDataReady are the two conditions claimUpload checks; they are written
     * from the mask state listener and the liveness thread's callbacks, and volatile makes each
     * write visible to the other thread.
     */
    private volatile boolean maskFinished;
    private volatile boolean liveDataReady;
    /**
     * Only read and written inside the synchronized claimUpload, so the step can be switched to
     * UPLOAD only once per fragment.
     */
    private boolean uploadStarted;

    /**
     * View the camera draws into, taken from the preview layout in initViews and passed to the
     * camera builder in initCamera, which is why initViews runs first.
     */
    private WeCameraView cameraView;

    private WeCamera mWeCamera;


    /**
     * Kept so onStop can unregister the same listener that initCamera registered.
     */
    private CameraListener cameraListener;
    /**
     * previewWidth and previewHeight come from the preview size chosen in onCameraOpened and are 0
     * before that; maskState mirrors the mask state for handleFrame's blur and sampling checks.
     */
    private int previewWidth, maskState, previewHeight;


    /**
     * Both come from Camera.CameraInfo in onCameraOpened and feed computeDisplayOrientation and
     * FaceConfig.
     */
    private int cameraFacing;
    private int cameraOrientation;


    /**
     * Starts at 0 and is replaced with the opened camera's id; startRecord passes it to
     * RecordManager.createMediaCodec.
     */
    private int cameraId = 0;
    /**
     * lightPyrText and lightPercentText are bound in initViews and written by setLightText and
     * setPercentText.
     */
    private TextView lightPyrText, lightPercentText;
    /**
     * Set by whichever of the three turing paths (exception, finish, countdown timeout) reaches
     * its check first; the later ones see it set and skip sending another package.
     */
    private boolean turingDone;
    /**
     * meteringSupported is true when the camera reports at least one metering area;
     * setMeteringAreas stores meteringAreas for the param updater and only applies them when this
     * is true.
     */
    private boolean meteringSupported;
    private List<Camera.Area> meteringAreas;
    /**
     * Counts per shown tip text, built by showTip and sent as analytics properties on face-live
     * entry and on timeout; for example, showing the same tip three times stores 3 under that
     * text.
     */
    private Properties actionCounts = new Properties();

    /**
     * executor feeds frames to the recorder and executor2 forwards them to the liveness thread;
     * each is single-threaded, so within each path frames are handled in camera order. Both are
     * shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ExecutorService executor2 = Executors.newSingleThreadExecutor();
    /**
     * True from onLivePrepare's startCollectBestPic until the 500 ms countdown ends or onFindFace
     * aborts the collection.
     */
    private boolean isCollectingBestPic;

    /**
     * Quitting is posted to the main thread; nulling the handler stops sendFrameToHandler from
     * posting to a dead looper and lets startPreviewThread create a new thread later, while
     * previewThread keeps the old reference.
     */
    private void quitPreviewThread() {
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (previewThread != null) {
                    previewThread.quit();
                    previewHandler = null;
                }
            }
        });
    }

    /**
     * Entered from onFaceLive: resets the reflect engine, shows the mask in the base blue and
     * starts its animation. The state listener mirrors each state onto the camera, liveState and
     * the liveness thread, and on state 2 ends the animation phase; the tick callback hands the
     * animation position to the thread.
     */
    private void startFaceLive() {
        Logger.e(TAG,"startFaceLive");
        YoutuFaceReflect.getInstance().FRInit(true);
        previewMask.setVisibility(View.VISIBLE);
        previewMask.getMaskView().setMaskColor(getColorSafe(R.color.wbcf_sdk_base_blue));
        previewMask.startMaskAnimation(new IYTMaskStateListener() {
            @Override
            public void onStateChanged(int state) {

                // The animation can report after the screen has begun closing, so a detached or
                // finishing activity ends the callback before any view or camera work.
                if (getActivity() == null) {
                    Logger.d(TAG, "mPreviewMask onStateChanged getActivity is null");
                    return;
                } else if (getActivity().isFinishing()) {
                    Logger.d(TAG, "mPreviewMask onStateChanged Activity is finishing!");
                    return;
                }
                Logger.e(TAG,"onStateChanged state="+state);
                //更新相机参数
                updateCameraForState(state);
                //设置活体循环状态
                liveState = state;
                // The thread may already have been quit by the upload or error callback, in which
                // case only the camera and liveState have been updated.
                if (previewThread == null) {
                    return;
                }
                previewThread.setState(state);
                // State 2 ends the animation: the recording is stopped, the thread gets message 2,
                // maskFinished is set and the screen switches to the verifying text and rising
                // wave.
                if (state == 2) {
                Logger.d(TAG,"IYTMaskStateListener.STATE_END!");
                //终止引导动画
                previewMask.setVisibility(View.GONE);

                headBorder.setBorderColor(getColorSafe(R.color.wbcf_initial_border));
                //视频录制
                if (FaceConfig.getInstance().isRecordVideo()) {
                    RecordManager.getInstance().stopRecord(true);
                }
                //终止录制计时器
                if (recordCountdown != null) {
                    // Cancelling here keeps the countdown's onFinish from calling stopRecord a
                    // second time.
                    recordCountdown.cancel();
                    recordCountdown = null;
                }
                // If the handler is already gone, no end message is sent, and the mask still
                // counts as finished.
                if (previewHandler == null) {
                    Logger.e(TAG,"mPrviewHandler = null!");
                } else {
                    previewHandler.sendEmptyMessage(2);
                }

                // Set whether or not the message was sent, since claimUpload only needs both this
                // flag and liveDataReady.
                maskFinished = true;

                //文本变化
                tipText.setText(R.string.wbcf_verify);
                customerTipText.setText(config.getCustomerTipsInUpload());

                headBorder.setBorderColor(getColorSafe(R.color.wbcf_initial_border));
                if (config.getColorMode().equals("white")) {
                    tipText.setTextColor(getColorSafe(R.color.wbcf_black_text));
                    customerTipText.setTextColor(getColorSafe(R.color.wbcf_black_text));
                } else {
                    tipText.setTextColor(getColorSafe(R.color.wbcf_white));
                    customerTipText.setTextColor(getColorSafe(R.color.wbcf_white));
                }

                previewLayout.getDynamicWave().setVisibility(View.VISIBLE);
                // Wave geometry: initHeight is the distance from the layout's bottom edge up to
                // the border's bottom edge and endHeight is the border's height, so with layout
                // bottom 1600, border bottom 1200 and border height 800 the wave starts at 400 and
                // ends at 800; startHeight is only logged.
                float startHeight = previewLayout.getTop();
                float endHeight = headBorder.getBorderRect().bottom;
                float distance = headBorder.getBorderRect().height();

                float initHeight = previewLayout.getBottom() - endHeight;
                Logger.d(TAG,"top="+startHeight+";bottom="+endHeight+";height="+distance+";init="+initHeight+";end ="+distance);
                previewLayout.getDynamicWave().setInitHeight(initHeight);
                previewLayout.getDynamicWave().setEndHeight(distance);
                // Runs for 1000 ms at 0.6; the upload callbacks later call finishWave and only
                // build the result inside its onWaveEnd.
                previewLayout.getDynamicWave().startWave(1000, 0.6f);

                // If the liveness data already arrived, this call wins the claim and moves to
                // UPLOAD; otherwise onUpload, or a tolerated onError code, claims it when the data
                // arrives.
                if (claimUpload()) {
                    Logger.d(TAG, "face live end go to upload");
                    stepController.setCurrentStep(UiStepController.UiStep.UPLOAD);
                }
            }
            }
        }, new TickCallback() {
            @Override
            public void onTick(int idx, int innerTickCount, int innerTickFinalCount) {
                // Forwards the animation's current index and inner tick counts so the thread can
                // match frames to the colour being shown.
                previewThread.setIndex(idx, innerTickCount, innerTickFinalCount);
            }
        });
    }

    /**
     * 检查视频文件是否正常
     */
    private void checkRecordFile() {
        // Entered from onUpload2. With no best photo it fails locally with 41005. With video
        // upload on, the file size in bytes must lie within 55000..3000000: 2,000,000 bytes
        // uploads with isFake false, while 40,000 bytes either reports -10 (mapped to 41006) when
        // video checking is on or uploads with isFake true. Without video upload it uploads with
        // isFake true.
        Logger.d(TAG, "checkRecordFile");
            String appBestFile = config.getBestPicPath();
            if (appBestFile != null) {
                File file = new File(appBestFile);
                // The KB values are only logged; the checks below use the raw byte length, so
                // 55000 bytes logs as 53.
                int bestFileSize = Long.valueOf(file.length() / 1024).intValue(); // in KB
                Logger.d(TAG, "BestPicSize=" + bestFileSize);
                if (config.isVideoUpload()) {
                    String path = getRecordFilePath();
                    if (path != null) {
                        // The path is stored in config before the size checks because uploadRecord
                        // reads the video path from config, not from this local.
                        config.setVideoPath(path);
                        File outFile = new File(path);
                        int outFileSize = Long.valueOf(outFile.length() / 1024).intValue(); // in KB
                        Logger.d(TAG, "VideoSize=" + outFileSize);
                        if (outFile.length() < 55000) {
                            Logger.e(TAG, "REFLECTION MODE:The Record File Size is too small! outFile length=" + outFile.length());
                            if (config.isVideoCheck()) {
                                reportError(-10, "MID MODE:The Record File Size is too small! outFile length=" + outFile.length());
                            } else {
                                uploadRecord(true);
                            }
                            return;
                        } else if (outFile.length() > 3000000) { // 文件大于3m
                            Logger.e(TAG, "REFLECTION MODE:The Record File Size is too big! outFile length=" + outFile.length());
                            if (config.isVideoCheck()) {
                                reportError(-10, "MID MODE:The Record File Size is too big! outFile length=" + outFile.length());
                            } else {
                                uploadRecord(true);
                            }
                            return;
                        }
                        uploadRecord(false);
                        return;
                    } else {
                        Logger.e(TAG, "mCamera.getMediaFile is null!");
                        if (config.isVideoCheck()) {
                            reportError(-10, "The Record File Path is null!");
                                return;
                        } else {
                                Logger.e(TAG, "ignore mCamera.getMediaFile is null, upload a null file");
                        }
                    }
                } else {
                    Logger.d(TAG, "no need to upload video");
                }
                // Reached when video upload is off, or when the path is null and video checking is
                // off.
                uploadRecord(true);
            } else {
                Logger.e(TAG, "best image is null!");
                // Local failure: the code, message and on-screen text are set here, and retryFlag
                // "0" is sent with the result before cameraFailed routes it to the failure page in
                // the native-process domain.
                faceCode = "41005";
                faceMsg = "PIC_FILE_IO_FAILED,best image is null!";
                errorText = getStringSafe(R.string.wbcf_light_get_pic_failed);
                retryFlag = "0";
                cameraFailed("WBFaceErrorDomainNativeProcess");
            }
    }

    /**
     * Synchronized on the fragment so the pause, stop, destroy, upload and finish paths cannot
     * release the same pool twice at once; the pool and its listener are only cleared when a sound
     * id was loaded.
     */
    private void releaseSound() {
        synchronized (this) {
            if (soundPool != null) {
                if (soundId > 0) {
                    soundPool.stop(soundId);
                    soundPool.release();
                    soundPool.setOnLoadCompleteListener(null);
                    soundPool = null;
                }
            }
        }
    }

    /**
     * 开始录制视频
     */
    private void startRecord() {
        // Does nothing when recording is off or the fragment is detached. On a successful codec
        // setup with the camera id and preview size it starts recording and arms a one-second
        // countdown whose onFinish stops it; if codec creation fails the flow continues without
        // video.
        if (!FaceConfig.getInstance().isRecordVideo() || getActivity() == null) {
            return;
        }
        //视频录制 创建MediaCodec
        boolean isSuccess = RecordManager.getInstance().createMediaCodec(getActivity().getApplicationContext(),cameraId, getPreviewWidth(), getPreviewHeight());
        if (isSuccess) {
            RecordManager.getInstance().startRecord();
            recordCountdown = new CountDownTask(1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.i(TAG, "recording");
                }

                @Override
                public void onFinish() {
                    Logger.i(TAG, "record finish");
                    RecordManager.getInstance().stopRecord(true);
                }
            }.start();
        } else {
            Logger.e(TAG, "createMediaCodec failed, not record");
        }
    }

    /**
     * 注册返回按钮的监听事件
     */
    private void registerBackKey() {
        // Called from onResume; the root view must be focusable in touch mode and hold focus to
        // receive key events. A back key release opens the exit dialog and is consumed; any other
        // key falls through.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    showExitDialog("手机返回键：用户验证中取消");
                    return true;
                }
                return false;
            }
        });
    }

    //get the exactly display rotation angle
    private int computeDisplayOrientation() {
        // Converts the display rotation to degrees and combines it with the camera orientation:
        // front camera (orientation + degrees) % 360, otherwise (orientation - degrees) % 360. A
        // front camera at 270 with the display at 90 gives 360 % 360 = 0. Only used for the debug
        // preview.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Log.d(TAG, "degrees: " + degrees + ", orientation: " + cameraOrientation + ", mCameraFacing: " + cameraFacing);
        int result = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ?
                cameraOrientation + degrees : cameraOrientation - degrees;
        result = result % 360;
        return result;
    }

    /**
     * Compares with the facing read in onCameraOpened, so it returns false before the camera has
     * opened.
     */
    private boolean isFrontCamera() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Compresses an NV21 frame to JPEG at quality 90 and decodes it. Width and height are passed
     * swapped because callers first rotate the frame by 90 or 270 degrees, so a 640x480 preview
     * arrives as a 480x640 image.
     */
    private Bitmap yuvToBitmap(byte[] data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.reset();
        Rect rect = new Rect(0, 0, getPreviewHeight(), getPreviewWidth());
        YuvImage yuvImg = new YuvImage(data, ImageFormat.NV21, getPreviewHeight(), getPreviewWidth(), null);
        yuvImg.compressToJpeg(rect,90,baos);

        Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());

        // The stream has no native resources, so a failed close only prints a trace and the
        // decoded bitmap is still returned.
        try {
            baos.reset();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Stores the code and message in the shared errorInfo and routes them through onCameraResult,
     * which maps -1 and -2 to 41003 and -10 to 41006.
     */
    private void reportError(int code, String message) {
        errorInfo.setCode(code);
        errorInfo.setMessage(message);
        Logger.e(TAG, message);
        onCameraResult(errorInfo);
    }

    /**
     * Called with the parameters of the just-opened camera; a maximum of 0 means setMeteringAreas
     * will only store areas and never apply them.
     */
    private void checkMeteringAreas(Camera.Parameters cameraParams) {
        int maxNum = cameraParams.getMaxNumMeteringAreas();
        Logger.d(TAG, "onResume,getMaxNumMeteringAreas=" + maxNum);
        meteringSupported = maxNum > 0;
    }

    /**
     * Applies only when Build.MODEL equals one specific model string: the facing is forced to
     * front and the display orientation becomes (360 - (rotate + degrees) % 360) % 360, so rotate
     * 270 at display rotation 0 gives 90.
     */
    private void applyDisplayOrientation(Camera camera, int rotate) {
        if (Build.MODEL.equals("M5")) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            int displayRotation = wm.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            camera.setDisplayOrientation((360 - (rotate + degrees) % 360) % 360);
        }
    }

    /**
     * Creates the liveness thread only when no handler exists, so a repeated call from onPreview
     * is ignored while a thread is still live. The handler uses the thread's looper and the thread
     * itself as callback, so messages are processed on that thread.
     */
    private void startPreviewThread(YTPreviewHandlerThread.IUploadListener listener, YTPreviewHandlerThread.ISetCameraParameterListener listener1) {
        if (previewHandler == null) {
            previewThread = new YTPreviewHandlerThread("previewThread", listener, listener1);
            previewThread.start();
            previewHandler = new Handler(previewThread.getLooper(), previewThread);
        }
    }


    /**
     * Runs on every preview frame. In mask state 1 the first frame is blurred as a still; API 17
     * and up is required for the blur, and either way the still is not tried again. Frames then
     * reach the detector in the preview, find-face and prepare steps always, and during face live
     * only when the mask is in state 0 and sampling allows.
     */
    private void handleFrame(PreviewFrame frame) {
        if (maskState == 1 && !blurShown) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                showLastPic(frame.getData());
            }else {
                Logger.e(TAG, "android version is below 17! CANT BLUR!");
            }
            blurShown = true;
        }
        if (stepController.getCurrentStep() != null) {
            boolean needDetect = false;
            // during face live, frames reach the detector at most every 100ms or every third frame
            if (FaceConfig.getInstance().isFrameSampling() && stepController.getCurrentStep().equals(UiStepController.UiStep.FACELIVE) && maskState == 0) {
                long time = System.currentTimeMillis();
                if (lastSampleTime == 0) {
                    lastSampleTime = time;
                } else if (time - lastSampleTime >= 100) {
                    lastSampleTime = time;
                    needDetect = true;
                }
                frameCounter++;
                if (frameCounter % 3 == 0) {
                    lastSampleTime = time;
                    needDetect = true;
                }
            }
            if (stepController.getCurrentStep().equals(UiStepController.UiStep.PREVIEW) ||
                    stepController.getCurrentStep().equals(UiStepController.UiStep.FINDFACE) ||
                    (stepController.getCurrentStep().equals(UiStepController.UiStep.FACELIVE) && needDetect && maskState == 0) ||
                    stepController.getCurrentStep().equals(UiStepController.UiStep.LIVEPREPARE)) {
                frameDetector.detect(frame.getData(), getPreviewWidth(), getPreviewHeight());
            }
        } else {
            Logger.e(TAG, "faceVerifyStatus.getmCurrentStep()=null");
        }
    }

    /**
     * Static, so the counter and the last sample time live on across fragment instances in the
     * same process and are never reset here.
     */
    private static int frameCounter;
    private static long lastSampleTime;


    /**
     * 视频录制完毕，进入上传
     */
    private void uploadRecord(boolean isFake) {
        // Ends quietly once the step is FINISHED. Otherwise it sends the best photo, the video
        // path from config, liveData, the light reading and the light-diff score; "sourceImage"
        // uploads with the source photo ids, "none" uses the live-only endpoint and any other type
        // the compare endpoint. Every response waits for the wave to finish before routing to the
        // success or failure page.
        if (stepController.getCurrentStep().equals(UiStepController.UiStep.FINISHED)) {
            Logger.d(TAG, "On finish Step,No more works!");
            return;
        }
        Logger.d(TAG, "startFaceUplaod!");
        Analytics.report(getActivity().getApplicationContext(), "uploadpage_enter", null, null);
        final HttpClient useId = config.getHttpClient();
        String uploadVideoPath = config.getVideoPath();
        String picPath = config.getBestPicPath();
        Logger.d("bestpic", "startFaceUplaod! upload pic path:" + picPath);
        String reflectionData = config.getLightDiffScore();
        // A reading below 1 lux is stored as "0" by the sensor listener, so a dark room or a
        // device without a light sensor both upload "300".
        if (TextUtils.isEmpty(lightLux) || lightLux.equals("0")) {
            Logger.w(TAG, "lightDiffLux is null/zero! set default value!");
            lightLux = "300";
        }
         String type = config.getCompareType();
        boolean needUploadVideo = config.isDesensitization();
        if (type.equals("sourceImage")) {
            String sourceAppId = config.getSourcePhotoType();
            String sourceId = config.getSourcePhotoStr();
            boolean isMultiSource = config.hasSensitiveInfo();
            FaceVerifyRequests.uploadFaceVideoWithIds(useId, "api/lightdiff/facecompare", needUploadVideo, sourceAppId, sourceId, isFake, isMultiSource, picPath, uploadVideoPath,
                    liveData, lightLux, reflectionData, new HttpCall.HttpCallback<FaceVerifyRequests.VerifyResultCallback>() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish(HttpCall call) {
                        }

                        @Override
                        public void onSuccess(HttpCall call, final FaceVerifyRequests.VerifyResultCallback result) {
                            Logger.d(TAG, "upload onSuccess！");
                            // 关闭对话框
                            if (exitDialog != null) {
                                exitDialog.dismiss();
                                exitDialog = null;
                            }
                            previewLayout.getDynamicWave().finishWave(50, new DynamicWave.WaveCallback() {

                                @Override
                                public void onWaveEnd() {
                                    FaceVerifyRequests.CompareResult verifyResult = null;
                                    if (result != null) {
                                        verifyResult = (FaceVerifyRequests.CompareResult) result.result;
                                        faceCode = result.code;
                                        faceMsg = result.msg;
                                        Logger.i(TAG, "Reflect Mode upload success! faceCode:" + faceCode + "; faceMsg:" + faceMsg);
                                        Analytics.report(getActivity(), "facepage_upload_response", faceCode + "+" + faceMsg, null);
                                        if (verifyResult != null) {
                                            Logger.i(TAG, "Reflect Mode upload success! retry=" + verifyResult.retry);
                                            if (verifyResult.retry != null) {
                                                retryFlag = verifyResult.retry;
                                            }
                                            liveRate = verifyResult.liveRate;
                                            similarity = verifyResult.similarity;
                                            if (liveRate == null) {
                                                liveRate = "分数为空";
                                            }
                                            if (similarity == null) {
                                                similarity = "分数为空";
                                            }
                                            if (faceCode != null) {
                                                if (faceCode.equals("0")) {
                                                    Logger.i(TAG, "Reflect Mode verify success! sign=" + verifyResult.sign);
                                                    // In this source-image branch sign is copied only on
                                                    // code "0"; on other codes it keeps whatever value
                                                    // it already had.
                                                    sign = verifyResult.sign;
                                                    successToResultPage(picPath);
                                                    return;
                                                } else {
                                                    Logger.i(TAG, "Reflect Mode verify failed!");
                                                }
                                            } else {
                                                Logger.e(TAG, "Reflect Mode upload failed! faceCode is null!");
                                                faceCode = "51200";
                                                faceMsg = "Reflect Mode upload failed! faceCode is null!";
                                            }
                                        } else {
                                            Logger.i(TAG, "Reflect Mode upload failed,result is null！");
                                            faceMsg = "Reflect Mode upload failed，result is null! baseResponse.code=" + result.code + "; baseResponse.msg=" + result.msg;
                                            sign = null;
                                        }
                                    } else {
                                        Logger.i(TAG, "Reflect Mode upload failed! baseResponse is null！");
                                        faceCode = "51200";
                                        faceMsg = "Reflect Mode upload failed! baseResponse is null！";
                                        sign = null;
                                    }
                                    failToResultPage("WBFaceErrorDomainCompareServer");
                                }
                            });
                        }

                        @Override
                        public void onFailed(HttpCall call, HttpCall.HttpErrorInfo errorInfo, final int code, final String s, IOException err) {
                            Logger.e(TAG, "upload onfailed！" + s);
                            Analytics.report(getActivity(), "facepage_upload_response", code + "+" + s, null);
                            if (exitDialog != null) {
                                exitDialog.dismiss();
                                exitDialog = null;
                            }
                            previewLayout.getDynamicWave().finishWave(50, new DynamicWave.WaveCallback() {

                                @Override
                                public void onWaveEnd() {
                                    faceCode = "51100";
                                    faceMsg = "code=" + code + "msg=" + s;
                                    failToResultPage("WBFaceErrorDomainCompareNetwork");
                                }
                            });
                        }
                    });
        } else {
            String uploadUrl;
            // "none" means a liveness-only check; any other type besides "sourceImage" compares
            // against the endpoint shared with the source-image branch.
            if (type.equals("none")) {
                uploadUrl = "api/lightdifflive/upload";
            } else {
                uploadUrl = "api/lightdiff/facecompare";
            }
            final String finalUploadUrl = uploadUrl;
            FaceVerifyRequests.uploadFaceVideo(useId, finalUploadUrl, type, needUploadVideo, isFake, picPath, uploadVideoPath,
                    liveData, lightLux, reflectionData, new HttpCall.HttpCallback<FaceVerifyRequests.VerifyResultCallback>() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish(HttpCall call) {
                        }

                        @Override
                        public void onSuccess(HttpCall call, final FaceVerifyRequests.VerifyResultCallback result) {
                            Logger.d(TAG, "upload onSuccess");
                            // 关闭对话框
                            if (exitDialog != null) {
                                exitDialog.dismiss();
                                exitDialog = null;
                            }
                            previewLayout.getDynamicWave().finishWave(50, new DynamicWave.WaveCallback() {

                                @Override
                                public void onWaveEnd() {
                                    FaceVerifyRequests.CompareResult verifyResult = null;
                                    if (result != null) {
                                        verifyResult = (FaceVerifyRequests.CompareResult) result.result;
                                        faceCode = result.code;
                                        faceMsg = result.msg;
                                        Analytics.report(getActivity(), "facepage_upload_response", faceCode + "+" + faceMsg, null);
                                        if (verifyResult != null) {
                                            Logger.i(TAG, "Reflect Mode upload success! faceCode:" + faceCode + "; faceMsg:" + faceMsg + "; retry=" + verifyResult.retry);
                                            if (verifyResult.retry != null) {
                                                retryFlag = verifyResult.retry;
                                            }
                                            // Unlike the source-image branch, sign is taken from
                                            // any non-null result body here, before the code is
                                            // checked.
                                            sign = verifyResult.sign;
                                            liveRate = verifyResult.liveRate;
                                            similarity = verifyResult.similarity;
                                            if (liveRate == null) {
                                                liveRate = "分数为空";
                                            }
                                            if (similarity == null) {
                                                similarity = "分数为空";
                                            }
                                            if (faceCode != null) {
                                                if (faceCode.equals("0")) {
                                                    Logger.i(TAG, "Reflect Mode verify success! sign=" + verifyResult.sign);
                                                    successToResultPage(picPath);
                                                    return;
                                                } else {
                                                    Logger.i(TAG, "Reflect Mode verify failed!");
                                                }
                                            } else {
                                                Logger.e(TAG, "Reflect Mode upload failed! faceCode is null!");
                                                faceCode = "51200";
                                                faceMsg = "Reflect Mode upload failed! faceCode is null!";
                                            }
                                        } else {
                                            Logger.i(TAG, "Reflect Mode upload failed,result is null！ baseResponse.code:" + result.code + "; baseResponse.msg:" + result.msg);
                                            faceMsg = "Reflect Mode upload failed，result is null! baseResponse.code=" + result.code + "; baseResponse.msg=" + result.msg;
                                            sign = null;
                                        }
                                    } else {
                                        Logger.i(TAG, "Reflect Mode upload failed! baseResponse is null！");
                                        faceCode = "51200";
                                        faceMsg = "Reflect Mode upload failed! baseResponse is null！";
                                        sign = null;
                                    }
                                    failToResultPage("WBFaceErrorDomainCompareServer");
                                }
                            });
                        }

                        @Override
                        public void onFailed(HttpCall call, HttpCall.HttpErrorInfo errorInfo, final int code, final String s, IOException err) {
                            Logger.e(TAG, "upload onFailed！" + s);
                            Analytics.report(getActivity(), "facepage_upload_response", code + "+" + s, null);
                            if (exitDialog != null) {
                                exitDialog.dismiss();
                                exitDialog = null;
                            }
                            previewLayout.getDynamicWave().finishWave(50, new DynamicWave.WaveCallback() {

                                @Override
                                public void onWaveEnd() {
                                    faceCode = "51100";
                                    faceMsg = "code=" + code + "msg=" + s;
                                    failToResultPage("WBFaceErrorDomainCompareNetwork");
                                }
                            });
                        }
                    });
        }
    }

    /**
     * 设置曝光测光感应区域
     */
    private void setMeteringArea(Rect rect) {
        // Called from the liveness thread with a face rect in preview coordinates: it is mapped to
        // screen coordinates, then into the metering coordinate space of the preview layout, and
        // wrapped as one area with weight 1000. The camera update itself is posted to the main
        // thread.
        Rect screenRect = YTUtils.trans2ScreenRect(getActivity().getApplicationContext(), getPreviewWidth(), getPreviewHeight(), rect);
        Logger.e(TAG, "setMeteringAreasIfNeeded*** new screenRect left=" + screenRect.left + ", top=" + screenRect.top + ",right=" + screenRect.right + ", bottom=" + screenRect.bottom);
        final Rect meteringAreaRect = YTUtils.translateToMeteringAreaCoordinate(previewLayout.getWidth(), previewLayout.getHeight(), screenRect);
        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        Camera.Area pFocusArea = new Camera.Area(meteringAreaRect, 1000);
        focusAreas.add(pFocusArea);
        Logger.e(TAG, "setMeteringAreasIfNeeded meteringAreaRect left=" + meteringAreaRect.left + ", top=" + meteringAreaRect.top + ",right=" + meteringAreaRect.right + ", bottom=" + meteringAreaRect.bottom);

        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Logger.e(TAG, "onDrawRect setMeteringRect threadName=" + Thread.currentThread().getName());
                setMeteringAreas(focusAreas);
            }
        });
    }

    private void sendFrameToHandler(PreviewFrame frame) {
        // Frames are forwarded only while the handler exists and the mask has not reached state 2;
        // each message carries the raw bytes, the frame size and frameAngle under the keys the
        // liveness thread reads, with what 1.
        if (previewHandler != null && liveState != 2) {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putByteArray("frame_data", frame.getData());
            data.putInt("width", frame.getSize().width);
            data.putInt("height", frame.getSize().height);
            data.putDouble("angle", frameAngle);
            msg.setData(data);
            msg.what = 1;
            previewHandler.sendMessage(msg);
        }
    }

    /**
     * Builds a blurred still from one frame according to FaceConfig's rotate tag: 1 uses the frame
     * as is, 6 rotates it, 5 rotates and mirrors it, 7 rotates the other way and mirrors it; other
     * tags show nothing. The log texts name the tags as 0, 90, 90 mirror and 270 mirror. A null
     * bitmap or blur only logs.
     */
    private void showLastPic(byte[] data) {
        Logger.d(TAG, "showLastPic");
        Bitmap bitmap = null;
        Bitmap blur = null;
        switch (FaceConfig.getInstance().getRotateTag()) {
            case 1:
                Logger.d(TAG, "showLastPic ROTATE_CLOCKWISE_0");
                ByteArrayOutputStream frameOut = new ByteArrayOutputStream();
                // Tag 1 keeps the preview's own width and height, unlike the rotated cases that go
                // through yuvToBitmap with the sides swapped.
                new YuvImage(data, ImageFormat.NV21, getPreviewWidth(), getPreviewHeight(), null).compressToJpeg(new Rect(0, 0, getPreviewWidth(), getPreviewHeight()), 90, frameOut);
                bitmap = BitmapFactory.decodeByteArray(frameOut.toByteArray(), 0, frameOut.size());
                if (bitmap == null) {
                    Logger.e(TAG, "onPreviewFrame bitmap is null");
                    break;
                }

                blur = BlurUtils.blur(getActivity().getApplicationContext(), bitmap);
                if (blur != null) {
                    setBlurBitmap(blur);
                } else {
                    Logger.e(TAG, "showLastPic blur is null");
                }
                break;
            case 6:
                Logger.d(TAG, "showLastPic ROTATE_CLOCKWISE_90");
                bitmap = yuvToBitmap(FrameRotator.rotate(data, previewWidth, previewHeight));
                if (bitmap != null) {
                    blur = BlurUtils.blur(getActivity().getApplicationContext(), bitmap);
                    if (blur != null) {
                        setBlurBitmap(blur);
                    } else {
                        Logger.e(TAG, "showLastPic blur is null");
                    }
                } else {
                    Logger.e(TAG, "onPreviewFrame bitmap is null");
                }
                break;
            case 5:
                Logger.d(TAG, "showLastPic ROTATE_CLOCKWISE_90_MIRROR");
                byte[] rotateData = FrameRotator.rotate(data, previewWidth, previewHeight);
                bitmap = yuvToBitmap(rotateData);
                if (bitmap != null) {
                    Matrix matrix = new Matrix();
                    // Scaling x by -1 mirrors the rotated image horizontally; createBitmap with
                    // filtering applies it before blurring.
                    matrix.postScale(-1.0f, 1.0f);
                    Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    blur = BlurUtils.blur(getActivity().getApplicationContext(), temp);
                    if (blur != null) {
                        setBlurBitmap(blur);
                    } else {
                        Logger.e(TAG, "showLastPic blur is null");
                    }
                } else {
                    Logger.e(TAG, "onPreviewFrame bitmap is null");
                }
                break;
            case 7:
                Logger.d(TAG, "showLastPic ROTATE_CLOCKWISE_270_MIRROR");
                bitmap = yuvToBitmap(FaceDataUtils.rotateDegree270(data, previewWidth, previewHeight));
                if (bitmap != null) {
                    Matrix matrix270 = new Matrix();
                    matrix270.postScale(-1.0f, 1.0f);
                    Bitmap temp2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix270, true);
                    blur = BlurUtils.blur(getActivity().getApplicationContext(), temp2);
                    if (blur != null) {
                        setBlurBitmap(blur);
                    } else {
                        Logger.e(TAG, "showLastPic blur is null");
                    }
                } else {
                    Logger.e(TAG, "onPreviewFrame bitmap is null");
                }
                break;
            default:
                break;
        }
    }

    private void sendTuringPackage(String encData) {
        // Posts the turing result to the server with the app id as a query parameter; encData is
        // null when turing failed, threw or timed out. The response only logs and does not affect
        // the verification flow.
        Logger.d(TAG, "sendTuringPackage");
        TuringVerifyRequest.startTuringVerify(config.getHttpClient(),
                "/api/server/turingpackage?app_id=" + BaseRequest.getAppId(),
                encData,
                new HttpCall.HttpCallback<TuringVerifyRequest.TuringResultCallback>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish(HttpCall call) {

                    }

                    @Override
                    public void onSuccess(HttpCall call, TuringVerifyRequest.TuringResultCallback result) {
                        Logger.d(TAG, "sendTuringPackage onSuccess");
                    }

                    @Override
                    public void onFailed(HttpCall call, HttpCall.HttpErrorInfo errorInfo, int code, String s, IOException err) {
                        Logger.d(TAG, "sendTuringPackage onFailed:" + errorInfo + ",code=" + code + ",s=" + s);
                    }
                });
    }

    //上传结束，成功跳转到结果页面
    private void successToResultPage(String picPath) {
        // Stops if the activity is gone or finishing. The best photo at picPath is Base64-encoded
        // for the result; an encoding failure only leaves the image null. With the success page
        // enabled the result goes into the bundle for the result fragment, otherwise straight to
        // the listener, after which the activity finishes.
        if (getActivity() == null) {
            Logger.d(TAG, "successToResultPage Activity is null");
            return;
        } else if (getActivity().isFinishing()) {
            Logger.d(TAG, "successToResultPage Activity is finishing!");
            return;
        }
        Logger.d(TAG, "successToResultPage");
        Analytics.report(getActivity().getApplicationContext(), "facepage_returnresult", "0", null);
        String base64Image = null;
        try {
            base64Image = Base64.encodeToString(FaceDataUtils.toBytes(picPath), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "返回base64 string exception：" + e.getMessage());
            base64Image = null;
        }
        if (config.isShowSuccessPage()) {
            resultBundle.putBoolean("FACE_UPLOAD_VERIFY_SUCCESS", true);
            resultBundle.putBoolean("faceLocalError", false);
            resultBundle.putString("faceCode", faceCode);
            resultBundle.putString("faceMsg", faceMsg);
            resultBundle.putString("sign", sign);
            resultBundle.putString("isRetry", retryFlag);
            resultBundle.putString("liveRate", liveRate);
            // Keys are read by the result fragment and must keep this exact spelling, including
            // "similiraty".
            resultBundle.putString("similiraty", similarity);
            resultBundle.putString("userImageString", base64Image);

            ((FaceVerifyActivity) getActivity()).switchFragment(FaceVerifyActivity.PageType.FaceResultFragment, resultBundle);
        } else {
            config.setVerifyFinished(true);
            if (config.getResultListener() != null) {
                FaceVerifyResult result = new FaceVerifyResult();
                result.setSuccess(true);
                result.setOrderNo(config.getOrderNo());
                result.setSign(sign);
                result.setLiveRate(liveRate);
                result.setSimilarity(similarity);
                result.setUserImageString(base64Image);
                result.setError((FaceError) null);
                config.getResultListener().onFinish(result);
            }

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    private void cameraFailed(String errorDomain) {
        // The step is set to FINISHED right away on the calling thread, so later frames and
        // uploads stop, while the failure page itself is posted to the main thread because camera
        // errors and size checks can arrive off it.
        stepController.setCurrentStep(UiStepController.UiStep.FINISHED);
        Logger.d(TAG, "camera fail, need trans thread");
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                failToResultPage(errorDomain);
            }
        });
    }

    //上传结束，失败跳转到结果页面
    private void failToResultPage(final String errorDomain) {
        // Stops if the activity is gone or finishing, then marks the step FINISHED. The error
        // description is the user-facing errorText for the native-process domain and faceMsg for
        // the server and network domains; the reason is always faceMsg. The result then goes to
        // the failure page or to the listener, as in successToResultPage.
        if (getActivity() == null) {
            Logger.d(TAG, "failToResultPage Activity is null");
            return;
        } else if (getActivity().isFinishing()) {
            Logger.d(TAG, "failToResultPage Activity is finishing!");
            return;
        }

        Logger.d(TAG, "failToResultPage goToResultPage");
        stepController.setCurrentStep(UiStepController.UiStep.FINISHED);
        FaceError livenessError = new FaceError();
        livenessError.setDomain(errorDomain);
        livenessError.setCode(faceCode);
        livenessError.setDesc(
                errorDomain.equals("WBFaceErrorDomainNativeProcess") ? errorText : faceMsg);
        livenessError.setReason(faceMsg);
        Properties values = new Properties();
        // The full error is logged to analytics before either branch, so the event is sent whether
        // a failure page is shown or not.
        values.setProperty("errorDesc", livenessError.toString());
        Analytics.report(getActivity(), "facepage_returnresult", faceCode, values);
        if (config.isShowFailPage()) {
            resultBundle.putBoolean("FACE_UPLOAD_VERIFY_SUCCESS", false);
            if (errorDomain.equals("WBFaceErrorDomainNativeProcess")) {
                resultBundle.putBoolean("faceLocalError", true);
                resultBundle.putString("faceShowMsg", errorText);
            } else {
                resultBundle.putBoolean("faceLocalError", false);
            }
            resultBundle.putString("faceCode", faceCode);
            resultBundle.putString("faceMsg", faceMsg);
            resultBundle.putString("sign", sign);
            resultBundle.putString("liveRate", liveRate);
            resultBundle.putString("similiraty", similarity);
            resultBundle.putString("isRetry", retryFlag);

            ((FaceVerifyActivity) getActivity()).switchFragment(FaceVerifyActivity.PageType.FaceResultFragment, resultBundle);
        } else {
            config.setVerifyFinished(true);
            if (config.getResultListener() != null) {
                FaceVerifyResult valueError = new FaceVerifyResult();
                valueError.setSuccess(false);
                valueError.setOrderNo(config.getOrderNo());
                valueError.setSign(sign);
                valueError.setLiveRate(liveRate);
                valueError.setSimilarity(similarity);
                valueError.setError(livenessError);
                config.getResultListener().onFinish(valueError);
            }

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    private void showExitDialog(final String reason) {
        // The dialog is created once and reused, but its confirm listener is replaced on every
        // call so the analytics and the error reason carry the trigger of the latest call, for
        // example the back key or the top-left button.
        if (getActivity()==null){
            return;
        }
        if (exitDialog == null) {
            exitDialog = new ConfirmDialog(
                    getActivity()).setTitleText(getString(R.string.wbcf_cancle_title)).setContentText(getString(R.string.wbcf_cancle_text)).setPositiveText(getString(R.string.wbcf_sure)).setNegativeText(getString(R.string.wbcf_cancle));
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.wbcf_translucent_background);
        }
        exitDialog.setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The exit event name depends on whether the user leaves during upload or during
                // the face steps.
                String actionText =
                        stepController.getCurrentStep() == UiStepController.UiStep.UPLOAD ? "uploadpage_exit_self" : "facepage_exit_self";
                Analytics.report(getActivity(), actionText, reason, null);
                if (exitDialog != null) {
                    exitDialog.dismiss();
                }
                // FINISHED is set before the listener runs, so the later onStop and onResume see
                // the flow already over.
                stepController.setCurrentStep(UiStepController.UiStep.FINISHED);
                config.setVerifyFinished(true);
                if (config.getResultListener() != null) {
                    FaceVerifyResult result = new FaceVerifyResult();
                    result.setSuccess(false);
                    result.setOrderNo(config.getOrderNo());
                    result.setSign((String) null);
                    FaceError valueError = new FaceError();
                    valueError.setDomain("WBFaceErrorDomainNativeProcess");
                    // Code 41000 marks a user cancel; the reason keeps which control the user
                    // used.
                    valueError.setCode("41000");
                    valueError.setDesc("用户取消");
                    valueError.setReason(reason);
                    result.setError(valueError);
                    Properties values = new Properties();
                    values.setProperty("errorDesc", valueError.toString());
                    Analytics.report(getActivity(), "facepage_returnresult", "41000", values);
                    config.getResultListener().onFinish(result);
                }
                // The mask animation is stopped only while it is in state 0; other states leave it
                // running until the activity finishes.
                if (liveState == 0) {
                    previewMask.stopMaskAnimation();
                }
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onCancel() {
                Analytics.report(getActivity().getApplicationContext(), "facepage_exit_comfirm_cancel", null,
                        null);
                if (exitDialog != null) {
                    exitDialog.dismiss();
                }
            }
        });
        // The dialog is only shown while the activity is alive, and the show event is only
        // reported when it was actually shown.
        if (getActivity() != null && !getActivity().isFinishing()) {
            exitDialog.show();
            Analytics.report(getActivity().getApplicationContext(), "facepage_exit_comfirm_show", null, null);
        }
    }

    private void updateCameraForState(int state) {
        // Stores the state for handleFrame, then changes the camera for it: 0 locks auto white
        // balance; 1 backs up the exposure compensation into the engine, drops it to the minimum
        // and records when that happened; 2 restores the backed-up value and unlocks white
        // balance. -1 and other values only update maskState.
        maskState = state;
        if (mWeCamera != null) {
            if (state == 0) {
                Logger.d(TAG, "IYTMaskStateListener.STATE_START，mWeCamera.updateConfig");
                mWeCamera.updateConfig(new CameraConfigBuilder().paramUpdater(new SimpleParamUpdater() {
                    @Override
                    public void updateParams(Camera.Parameters parameters, CameraDevice cameraDevice) {
                        try {
                            parameters.setAutoWhiteBalanceLock(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).build());
            } else if (state == 1) {
                Logger.d(TAG, "IYTMaskStateListener.STATE_DETECT_DELAY，mWeCamera.updateConfig");
                mWeCamera.updateConfig(new CameraConfigBuilder().paramUpdater(new SimpleParamUpdater() {
                    @Override
                    public void updateParams(Camera.Parameters parameters, CameraDevice cameraDevice) {
                        // Reading the compensation can throw on some devices; 0 is then what the
                        // engine backs up.
                        int currentISO = 0;
                        try {
                            currentISO = parameters.getExposureCompensation();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        YoutuFaceReflect.getInstance().FRSetISObackup(currentISO);
                        int mMinExposureCompensation = parameters.getMinExposureCompensation();
                        parameters.setExposureCompensation(mMinExposureCompensation);
                        Logger.d(TAG, "CameraPreview,MinExposureCompensation=" + mMinExposureCompensation);
                    }
                }).build());
                // System.nanoTime() / 1000 gives microseconds on a monotonic clock, split into
                // seconds and the microsecond remainder: 12,345,678 µs becomes 12 s and 345,678
                // µs.
                long changeTime = System.nanoTime() / 1000;
                Timeval timeval = new Timeval(changeTime / 1000000, (int) (changeTime % 1000000));
                YoutuFaceReflect.getInstance().FRSetISOchangeTime(timeval);
                // Tells the engine to measure the delay between the exposure change and its
                // visible effect, starting from the time just set.
                YoutuFaceReflect.getInstance().FRSetDoingDelayCalc(true);
            } else if (state == 2) {
                Logger.d(TAG, "IYTMaskStateListener.STATE_END，mWeCamera.updateConfig");
                mWeCamera.updateConfig(new CameraConfigBuilder().paramUpdater(new SimpleParamUpdater() {
                    @Override
                    public void updateParams(Camera.Parameters parameters, CameraDevice cameraDevice) {
                        // Restores the value saved in state 1; the delay calculation and this
                        // restore both depend on state 1 having run first.
                        int currentISO = (int) YoutuFaceReflect.getInstance().FRGetISObackup();
                        try {
                            parameters.setExposureCompensation(currentISO);
                            parameters.setAutoWhiteBalanceLock(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).build());
            }
        }
    }

    private int getColorSafe(int colorId) {
        // Returns 0 when the fragment is detached, so late callbacks do not throw; 0 as a colour
        // int is fully transparent.
        if (isAdded()) {
            return getResources().getColor(colorId);
        } else {
            Logger.e(TAG, "the faceRecordFragment is not attached to Activity");
            return 0;
        }
    }

    private String getStringSafe(int stringId) {
        // Returns an empty string when the fragment is detached, so late callbacks do not throw.
        if (isAdded()) {
            return getResources().getString(stringId);
        } else {
            Logger.e(TAG, "the faceRecordFragment is not attached to Activity");
            return "";
        }
    }

    /**
     * Static, so the listener holds no reference to the fragment; it plays the sound it was built
     * for once loading completes, at full volume on both channels, priority 1, no loop and normal
     * rate.
     */
    private static final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
        private int soundId;

        public SoundLoadListener(int soundId) {
            this.soundId = soundId;
        }

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            Logger.d(FaceLiveFragment.TAG, "PlayVoice BEGIN");
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    /**
     * Both the liveness data and the end of the mask animation are needed before upload may start.
     */
    private boolean isReadyToUpload() {
        return liveDataReady && maskFinished;
    }

    /**
     * Synchronized so that the mask-end path and the liveness callback, which can finish on
     * different threads, cannot both see the pair ready and switch to UPLOAD twice; the first
     * caller after both flags are set gets true and every later call gets false.
     */
    private synchronized boolean claimUpload() {
        if (uploadStarted || !isReadyToUpload()) {
            return false;
        }
        uploadStarted = true;
        return true;
    }

    @Override
    public void setFragmentView() {
        // Builds the view in a fixed order: inflate the layout, set up the base, bind the back
        // area, then views, detector and camera, since the camera needs the camera view and the
        // frame listener needs the detector.
        Logger.d(TAG, "setFragmentView");
        inflateLayout(R.layout.wbcf_fragment_face_live);
        initBase();
        bindBackClick(R.id.wbcf_back_rl);

        initLayout();
    }

    @Override
    public void onClick(View view) {
        // The top-left back area opens the same exit dialog as the hardware back key, with its own
        // reason text.
        if (view.getId() == R.id.wbcf_back_rl) {
            showExitDialog("左上角返回键：用户验证中取消");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.i(TAG, "onConfigurationChanged");
        // Restarts an open camera so the preview is set up again under the new configuration; a
        // closed camera is left alone.
        if (mWeCamera.isCameraOpened()) {
            mWeCamera.stop();
            mWeCamera.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the retry argument, builds the step controller and home watcher, and loads the
        // face model from the configured path or from assets. On success it starts the liveness
        // engine and looks up a light sensor; on failure it reports 41012 through the listener and
        // finishes the activity before any view exists.
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments()!=null){
            isTryAgain = getArguments().getBoolean("isTryAgain");
            Logger.d(TAG, "isTryAgain =" + isTryAgain);
        }

        config = FaceVerifySdk.getInstance();
        stepController = new UiStepController(FaceLiveFragment.this);
        Analytics.report(getActivity().getApplicationContext(), "facepage_enter", null, null);
        homeWatcher = new HomeWatcher(getActivity().getApplicationContext());
        homeWatcher.setHomeKeyCallback(new HomeKeyListener(config, getActivity(), stepController));
        String modelPath = config.getYtModelLoc();
        FaceConfig.getInstance().setFaceLiveEnabled(true);
        // Sets the app brightness to 255; the no-face reset and onPreview set the same value
        // again.
        YTUtils.setAppBrightness(getActivity(), 255);
        YTUtils.setAppVersion("v3.4.9");
        Logger.d(TAG, " YTUtils.setAppVersion");
        boolean isInitSuccess = true;
        if (modelPath != null) {
            Logger.d(TAG, "YTModelLoc=" + modelPath);
            isInitSuccess = YTUtils.initModel(getActivity().getApplicationContext(), modelPath);
        } else {
            Logger.d(TAG, "use assets YTModelLoc");
            isInitSuccess = YTUtils.initModel(getActivity().getApplicationContext());
        }
        Analytics.report(getActivity().getApplicationContext(), "facepage_model_init", "isInitSuccess=" + isInitSuccess, null);
        if (isInitSuccess) {
            initFaceLiveEngine();
            sensorManager = (SensorManager) getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor == null) {
                Logger.e(TAG, "this phone does not have light sensor!");
                config.setHasLightSensor(false);

            } else {
                Logger.d(TAG, "this phone has light sensor!");
                config.setHasLightSensor(true);//表示有这个传感器，可以获取
            }
        } else {
            // FINISHED here makes onStart and onResume return early if the fragment still gets
            // that far while the activity finishes.
            stepController.setCurrentStep(UiStepController.UiStep.FINISHED);
            config.setVerifyFinished(true);
            if (config.getResultListener() != null) {
                FaceVerifyResult result = new FaceVerifyResult();
                result.setSuccess(false);
                result.setOrderNo(config.getOrderNo());
                result.setSign((String) null);
                FaceError valueError = new FaceError();
                valueError.setDomain("WBFaceErrorDomainNativeProcess");
                valueError.setCode("41012");
                valueError.setDesc("初始化模型失败，请重试");
                valueError.setReason("初始化模型失败");
                result.setError(valueError);
                Properties values = new Properties();
                values.setProperty("errorDesc", valueError.toString());
                Analytics.report(getActivity(), "facepage_returnresult", "41012", values);
                config.getResultListener().onFinish(result);
            }
            if (exitDialog != null) {
                exitDialog.dismiss();
                exitDialog = null;
            }
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Hides the mask, quits the liveness thread, frees the sound and stops both frame
        // executors; frames already queued may still run, but no new ones are accepted once shut
        // down.
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
        hideMask();

        quitPreviewThread();

        releaseSound();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (executor2 != null) {
            executor2.shutdown();
            executor2 = null;
        }
    }

    @Override
    public void onPause() {
        // Undoes what onResume sets up: sound, home key watching, the timeout timer and, when
        // present, the light sensor listener.
        Logger.d(TAG, "onPause");
        super.onPause();
        releaseSound();
        if (homeWatcher != null) {
            homeWatcher.stopWatch();
        }
        timeoutTimer.stop();
        if (config.hasLightSensor()) {
            Logger.d(TAG, "unregister light listener");
            sensorManager.unregisterListener(lightSensorListener);
        }

    }

    /**
     * Keeps the latest ambient light reading for upload. Readings are capped at 100000 lux and
     * truncated to a whole number, so 123456.7 becomes "100000" and 250.9 becomes "250".
     */
    private SensorEventListener lightSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null) {
                Logger.e(TAG, "light event is null");
                return;
            }
            if (event.sensor == null) {
                Logger.e(TAG, "light event.sensor is null");
                return;
            }
            if (event.sensor.getType() != Sensor.TYPE_LIGHT) {
                return;
            }
            Logger.d(TAG, "获取光线强度");
            float lux = event.values[0];//获得环境亮度
            Logger.d(TAG, "lux=" + lux);
            if (lux > 100000) {
                lux = 100000;
            }
            lightLux = String.valueOf((int) lux);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    @Override
    public void onResume() {
        // Registers the back key, home watcher, timeout timer and light sensor, then returns if
        // the flow already ended; otherwise it sets the step to PREVIEW, so every resume before
        // the end restarts from the preview step.
        super.onResume();
        Logger.d(TAG, "onResume");
        registerBackKey();
        if (homeWatcher != null) {
            homeWatcher.startWatch();
        }
        timeoutTimer.start(getActivity().getApplicationContext());
        if (config.hasLightSensor()) {
            Logger.d(TAG, "register light listener");
            sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }
        UiStepController.UiStep cur = stepController.getCurrentStep();
        if (cur != null && cur.equals(UiStepController.UiStep.FINISHED)) {
            Logger.e(TAG, "already finished!");
            return;
        }
        stepController.setCurrentStep(UiStepController.UiStep.PREVIEW);
    }

    @Override
    public void onStart() {
        Logger.d(TAG, "onStart");
        super.onStart();

        // A finished flow does not restart the camera, which keeps a returning user from seeing a
        // live preview after the result was reported.
        UiStepController.UiStep cur = stepController.getCurrentStep();
        if (cur != null && cur.equals(UiStepController.UiStep.FINISHED)) {
            Logger.e(TAG, "already finished!");
            return;
        }

        if (mWeCamera != null) {
            mWeCamera.start();
        }

    }

    @Override
    public void onStop() {
        // Clears the global camera error listener and log delegate, then stops, unregisters and
        // releases the camera, stops turing, marks the flow FINISHED and releases the detector.
        // Because FINISHED is set here, a later onStart or onResume will not restart the
        // verification.
        Logger.i(TAG, "onStop");
        super.onStop();

        if (mWeCamera != null) {
            CameraErrorRegistry.register((CameraErrorListener) null);
            CameraLogs.setLogDelegate((CameraLogs.LogDelegate) null);

            mWeCamera.stop();
            mWeCamera.unregisterCameraListener(cameraListener);
            mWeCamera.release();
        }
        TuringFaceDefender.stop();
        stepController.setCurrentStep(UiStepController.UiStep.FINISHED);
        frameDetector.release(true);
        frameDetector.setFragmentCallback((FragmentCallback) null);
        if (recordCountdown != null) {
            recordCountdown.cancel();
            recordCountdown = null;
        }

        if (findFaceCountdown != null) {
            findFaceCountdown.cancel();
            findFaceCountdown = null;
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        releaseSound();
    }

    /**
     * Bridges the camera library's log calls to the app logger: each level logs the formatted
     * message, then the throwable's stack trace as a second line.
     */
    CameraLogs.LogPrinter cameraLogger = new CameraLogs.LogPrinter() {
        @Override
        public void v(String tag, Throwable tr, String format, Object... args) {
            Logger.v(tag, String.format(format, args));
            Logger.v(tag, Log.getStackTraceString(tr));
        }

        @Override
        public void d(String tag, Throwable tr, String format, Object... args) {
            Logger.d(tag, String.format(format, args));
            Logger.d(tag, Log.getStackTraceString(tr));
        }

        @Override
        public void i(String tag, Throwable tr, String format, Object... args) {
            Logger.i(tag, String.format(format, args));
            Logger.i(tag, Log.getStackTraceString(tr));
        }

        @Override
        public void w(String tag, Throwable tr, String format, Object... args) {
            Logger.w(tag, String.format(format, args));
            Logger.w(tag, Log.getStackTraceString(tr));
        }

        @Override
        public void e(String tag, Throwable tr, String format, Object... args) {
            Logger.e(tag, String.format(format, args));
            Logger.e(tag, Log.getStackTraceString(tr));
        }
    };

    private void initLayout(){
        // Order matters: the views supply the camera view and border, the detector must exist
        // before frames arrive, and the camera starts delivering frames once onStart starts it.
        initViews();
        initFaceDetect();
        initCamera();
    }

    private void initViews() {
        // Binds the views and applies the colour mode, border animation, long tip and 4:3 preview
        // ratio; it also initialises the recorder and resets the camera report.
        Logger.d(TAG, "initView");
        headBorder = (HeadBorderView) findView(R.id.wbcf_live_preview_bottom);
        if (config.getColorMode().equals("white")){
            headBorder.setBackgroundMaskColor(getColorSafe(R.color.wbcf_white));
        }
        if(FaceConfig.getInstance().isBorderAnimated()){
            headBorder.setBorderAnimated(true);
        }

        headBorder.setInitBorderColor(getColorSafe(R.color.wbcf_initial_border));
        headBorder.setWbCloudFacePathListener(this);
        previewMask = (PreviewMask) findView(R.id.wbcf_live_preview_mask);
        previewLayout = (PreviewFrameLayout) findView(R.id.wbcf_live_preview_layout);
        // 4.0 / 3 keeps the preview frame at a 4:3 aspect ratio.
        previewLayout.setAspectRatio(4.0 / 3);
        commandHeightView = (View) findView(R.id.wbcf_command_height);
        lightHeightView = (View) findView(R.id.wbcf_light_height);

        lightPyrText = (TextView) findView(R.id.wbcf_light_pyr_tv);
        lightPercentText = (TextView) findView(R.id.wbcf_light_percent_tv);
        longTipBackground = (RelativeLayout) findView(R.id.wbcf_customer_long_tip_bg);
        longTipText = (TextView) findView(R.id.wbcf_customer_long_tip);
        String longTipStr = config.getCustomerLongTip();
        // A null or empty long tip hides both the tip and its background.
        if (TextUtils.isEmpty(longTipStr)) {
            longTipBackground.setVisibility(View.GONE);
            longTipText.setVisibility(View.GONE);
        } else {
            longTipBackground.setVisibility(View.VISIBLE);
            longTipText.setVisibility(View.VISIBLE);
            longTipText.setText(longTipStr);
        }
        // UI type 1 swaps which of the two text views plays the main tip and which the customer
        // tip; tipText and customerTipText keep their roles in the rest of the class whatever the
        // layout.
        if (config.getUiType() == 1) {
            customerTipText = (TextView) findView(R.id.wbcf_live_tip_tv);
            tipText = (TextView) findView(R.id.wbcf_customer_tip);
        } else if (config.getUiType() == 0) {
            tipText = (TextView) findView(R.id.wbcf_live_tip_tv);
            customerTipText = (TextView) findView(R.id.wbcf_customer_tip);
        }
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        customerTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        backImage = (ImageView) findView(R.id.wbcf_live_back);
        if (config.getColorMode().equals("white")) {
            Drawable drawableBack = ContextCompat.getDrawable(getActivity(), R.mipmap.wbcf_back);
            Drawable tintDrawable = DrawableCompat.wrap(drawableBack).mutate();
            DrawableCompat.setTint(tintDrawable, getColorSafe(R.color.wbcf_guide_black_bg));
            backImage.setImageDrawable(tintDrawable);
            tipText.setTextColor(getColorSafe(R.color.wbcf_black_text));
            customerTipText.setTextColor(getColorSafe(R.color.wbcf_customer_tip_white));

        } else {
            tipText.setTextColor(getColorSafe(R.color.wbcf_white));
            customerTipText.setTextColor(getColorSafe(R.color.wbcf_customer_tip_text));
        }
        // 初始化录制视频frameCallback
        RecordManager.getInstance().init(getActivity().getApplicationContext());
        cameraView = previewLayout.getCameraView();
        errorInfo.reset();
    }

    /**
     * 初始化检测框架
     */
    private void initFaceDetect() {
        // Creates the frame detector with a callback for losing the face during the live step, and
        // hands it the step controller and this fragment before starting it.
        FaceDetectCallback frameDetectCallback = new FaceDetectCallback() {

            @Override
            public void onNoFaceInFaceLive() {
                ThreadOperate.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.e(TAG,"FaceLiveFragment onDetectNoFaceInFaceLive mState="+liveState);
                        // Once the mask reaches the detect-delay or end state the face-live run is
                        // not restarted, so a lost face late in the animation is ignored.
                        if (liveState == 2 || liveState == 1) {
                            Logger.d(TAG, "mState=" + liveState + ",no need reset");
                            return;
                        }
                        Analytics.report(getActivity(), "facepage_detect_intermediate", null, null);
                        // The reset hides the mask, puts the camera, thread and mask back to state
                        // -1, discards the partial video and returns to FINDFACE so the user can
                        // start again.
                        previewMask.setVisibility(View.GONE);
                        liveState = -1;
                        updateCameraForState(liveState);
                        previewThread.setState(liveState);

                        previewMask.stopMaskAnimation();
                        if (FaceConfig.getInstance().isRecordVideo()) {
                            RecordManager.getInstance().stopRecord(false);
                            String path = getRecordFilePath();
                            if (path != null) {
                                File outFile = new File(path);
                                if (outFile.exists()) {
                                    Logger.d(TAG, "old video exist!");
                                    boolean deleteOldFile = outFile.delete();
                                    if (!deleteOldFile) {
                                        Logger.e(TAG, "old video  detele failed!");
                                    } else {
                                        Logger.d(TAG, "old video detele!");
                                    }
                                }
                            }
                        }
                        YTUtils.setAppBrightness(getActivity(), 255);
                        stepController.setCurrentStep(UiStepController.UiStep.FINDFACE);
                    }
                });
            }

        };
        frameDetector = new FrameDetector(getActivity().getApplicationContext(), frameDetectCallback);
        frameDetector.setStepController(stepController);
        frameDetector.setFragmentCallback(this);
        frameDetector.start();
    }

    /**
     * 初始化相机
     */
    private void initCamera() {
        // Sets up the frame listener, the camera error mapping and a front-facing WeCamera with
        // centre crop, combined preview-size, focus and orientation selectors, NV21 frames and
        // focus areas over the head border, then registers the listener that reacts to open and
        // preview start.
        Logger.d(TAG, "initCamera");
        PreviewFrameListener mPreviewFrameListener = new PreviewFrameListener() {
            @Override
            public void onPreviewFrame(final PreviewFrame frame) {
                if (FaceConfig.getInstance().isDebugPreview()) {
                    previewLayout.getDebugView().drawFrame(frame.getData(), frame.getSize().width, frame.getSize().height);
                }
                // Detection runs on the camera's callback thread, while recording and forwarding
                // to the liveness thread go through their own single-thread executors so they do
                // not hold up the next frame.
                handleFrame(frame);
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        RecordManager.getInstance().onPreviewFrame(frame.getData(), frame.getSize().width, frame.getSize().height);
                    }
                });
                executor2.submit(new Runnable() {
                    @Override
                    public void run() {
                        sendFrameToHandler(frame);
                    }
                });
            }
        };


        Logger.d(TAG, "初始化相机错误回调");
        CameraErrorListener mCameraErrorListener = new CameraErrorListener() {
            @Override
            public void onError(CameraException e) {
                // Codes 1, 11 and 21 become -1 and code 3 becomes -2, both ending as 41003; any
                // other code only prints its trace and the flow goes on.
                switch (e.code()) {
                    case 1:
                    case 11:
                    case 21:
                        reportError(-1, e.message());
                        break;
                    case 3:
                        reportError(-2, e.message());
                        break;
                    default:
                        e.printStackTrace();
                }
            }
        };

        Logger.d(TAG, "初始化相机配置");
        //初始化相机配置
        mWeCamera = new WeCameraBuilder(getActivity().getApplicationContext())
                .facing(CameraFacing.FRONT)
                .into(cameraView)
                .sizeStrategy(SizeStrategy.defaultStrategy())
                .logger(cameraLogger)
                .errorListener(mCameraErrorListener)
                .cropMode(CropMode.CROP_CENTER)
                .previewSize(SelectorCombiner.combine(new PreviewSizeSelector(), new PictureSizeSelector()))
                .focusMode(SelectorCombiner.combine(new FocusSelector(), new ExposureSelector()))
                .displayOrientation(SelectorCombiner.combine(new RotationSelector(getActivity()), SelectorDefaults.defaultDisplayOrientation()))
                .previewFrameListener(mPreviewFrameListener)
                .paramUpdater(new SimpleParamUpdater() {
                    @Override
                    public void updateParams(Camera.Parameters parameters, CameraDevice cameraDevice) {
                        parameters.setPreviewFormat(ImageFormat.NV21);
                    }
                })
                .paramUpdater(new SimpleParamUpdater() {
                    @Override
                    public void updateParams(Camera.Parameters parameters, CameraDevice cameraDevice) {
                        // Only set when the camera supports focus areas; the area is the head
                        // border rect with weight 900, taken when the parameters are applied.
                        if (parameters.getMaxNumFocusAreas() > 0) {
                            Logger.d(TAG, "camera support set FocusAreas");
                            List<Camera.Area> focousAreas = new ArrayList<>();
                            Rect rect = new Rect((int) headBorder.getBorderRect().left, (int) headBorder.getBorderRect().top,
                                    (int) headBorder.getBorderRect().right, (int) headBorder.getBorderRect().bottom);
                            Camera.Area pFocusArea = new Camera.Area(rect, 900);
                            focousAreas.add(pFocusArea);
                            parameters.setFocusAreas(focousAreas);
                        }
                    }
                })
                .build();
        Logger.d(TAG, "初始化并注册相机适配器");
        //初始化并注册相机适配器
        cameraListener = new CameraListener() {
            // Assigned in onCameraOpened and handed to TuringFaceDefender when preview starts.
            private Camera camera;

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                Logger.d(TAG, "camera closed!");
            }

            @Override
            public void onPreviewStarted(PreviewSession session) {
                super.onPreviewStarted(session);
                Logger.d(TAG, "cam already start preview");
                ThreadOperate.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        tipText.setVisibility(View.VISIBLE);
                        customerTipText.setVisibility(View.VISIBLE);
                    }
                });
                errorInfo.setCode(0);
                errorInfo.setMessage("success");
                onCameraResult(errorInfo);
                Logger.d(TAG, "start TuringFaceDefender");
                final long turingStartTime = System.currentTimeMillis();
                Analytics.report(getActivity(), "turing_sdk_start", null, null);
                TuringFaceDefender.start(camera, new TuringCallback() {
                    @Override
                    public void onException(Throwable e) {
                        e.printStackTrace();
                        Logger.e(TAG, e.getMessage());
                        if (getActivity() != null) {
                            Analytics.report(getActivity(), "turing_sdk_exception", e.getMessage(), null);
                        }
                        if (!turingDone) {
                            turingDone = true;
                            sendTuringPackage(null);
                        }
                    }

                    @Override
                    public void onFinish(long retCode, byte[] bytes) {
                        if (retCode != 0) {
                            // retCode is split into a stage and an error code: -200123 gives stage
                            // 2 and, because Java's remainder keeps the dividend's sign, errCode
                            // -123.
                            int stage = (int) (retCode / -100000);
                            int errCode = (int) (retCode % 100000);
                            Logger.e(TAG, "retCode=" + retCode + ",Stage=" + stage + ",errCode=" + errCode);
                            Analytics.report(getActivity(), "turing_sdk_failed",
                                    "retCode=" + retCode + ",Stage=" + stage + ",errCode=" + errCode, null);
                            if (!turingDone) {
                                turingDone = true;
                                sendTuringPackage(null);
                            }
                        } else {
                            long turingEndTime = System.currentTimeMillis();
                            long diffTime = turingEndTime - turingStartTime;
                            Logger.d(TAG, "get turingResult:" + diffTime);
                            Analytics.report(getActivity(), "turing_sdk_success", String.valueOf(diffTime), null);
                            // NO_WRAP keeps the encoded result on one line for the request.
                            String encData2 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            if (!turingDone) {
                                turingDone = true;
                                sendTuringPackage(encData2);
                            }
                        }
                    }

                    @Override
                    public void onPreviewAvailable() {

                    }

                    @Override
                    public void onPreviewDestroyed() {

                    }
                });
                ThreadOperate.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The countdown is posted to the main thread because the preview-started
                        // callback can run elsewhere, and CountDownTask is started from there.
                        long turingTime = Long.parseLong(config.getTuringTime());
                        Logger.d(TAG, "start count down get turingSdk Result time:" + turingTime);
                        new CountDownTask(turingTime, turingTime / 2) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                Logger.d(TAG, "count down get turingSdk Result onTick.");
                            }

                            @Override
                            public void onFinish() {
                                Logger.d(TAG, "count down get turingSdk Result onFinish.");
                                if (!turingDone) {
                                    Logger.w(TAG, "get turingSdk Result > 1s, time out!");
                                    Analytics.report(getActivity(), "turing_sdk_out_of_time", null, null);
                                    turingDone = true;
                                    sendTuringPackage(null);
                                }
                            }
                        }.start();
                    }
                });
            }

            @Override
            public void onCameraOpened(PreviewSession session, CameraHandle handle, CameraSelection cameraSelection) {
                super.onCameraOpened(session, handle, cameraSelection);
                Logger.d(TAG, "cameraOpened ,previewSize=" + cameraSelection.previewSize().toString());
                previewWidth = cameraSelection.previewSize().width();
                previewHeight = cameraSelection.previewSize().height();
                frameDetector.setPreviewWidth(previewWidth);
                CameraDevice cameraDevice = (CameraDevice) handle;
                camera = cameraDevice.getCamera();
                cameraId = cameraDevice.getCameraId();
                checkMeteringAreas(cameraDevice.getCamera().getParameters());

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                cameraFacing = cameraInfo.facing;
                cameraOrientation = cameraInfo.orientation;
                Logger.d(TAG, "cameraInfo.orientation =" + cameraInfo.orientation);
                applyDisplayOrientation(cameraDevice.getCamera(), cameraOrientation);

                FaceConfig.getInstance().setCameraType(1);
                FaceConfig.getInstance().setCameraFacing(cameraFacing);
                FaceConfig.getInstance().setCameraOrientation(cameraOrientation);
                int tag = FaceConfig.getInstance().getRotateTag();
                Logger.d(TAG, "cameraOpened ,tag=" + tag);
                // Assumes the liveness thread from onCreate is still running when the camera
                // opens.
                previewThread.setTag(tag);
                if (tag == 7) {
                    Logger.d(TAG, "ROTATE 90");
                    BaseRequest.setRotate("90");
                } else {
                    Logger.d(TAG, "ROTATE 270");
                    BaseRequest.setRotate("270");
                }

                // Posted to the main thread inside, since the layout must be sized from the new
                // preview dimensions.
                updatePreviewSize();
                if (FaceConfig.getInstance().isRecordVideo()) {
                    videoPath = RecordManager.getInstance().getVideoFilePath();
                }
            }
        };
        Logger.d(TAG, " mWeCamera.registerCameraListener");
        mWeCamera.registerCameraListener(cameraListener);
    }

    private int getPreviewWidth() {
        return previewWidth;
    }

    private int getPreviewHeight() {
        return previewHeight;
    }

    private String getRecordFilePath() {
        // Null until onCameraOpened runs with recording on.
        return videoPath;
    }

    private void initFaceLiveEngine() {
        // Sets the time regulation to the loose level, routes the engine's logs to the app logger
        // and starts the liveness thread with two listeners: one for upload and errors, one for
        // metering updates from the detected face.
        YoutuFaceReflect.getInstance().FRSetTimeRegulationStrength(YoutuFaceReflect.TIME_REGULATION_LOOSE);
        YTFaceLiveLogger.enableLog();
        YTFaceLiveLogger.setLog(new FaceLiveLogger());
        startPreviewThread(new YTPreviewHandlerThread.IUploadListener() {
            @Override
            public void onUpload(String data, DataPack dataPack) {
                Logger.d(TAG, "onUpload");
                liveData = data;
                liveDataReady = true;
                if (TextUtils.isEmpty(config.getBestPicPath())){
                    Logger.w(TAG, "live prepare didnt get best photo! Now try live period.");
                    Bitmap bm = null;
                    try {
                        bm = YoutuFaceReflect.getInstance().FRGetBestImg();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(TAG, "FRGetBestImg error:" + e.getMessage());
                    }
                    if (bm!=null){
                        Logger.w(TAG, "live get best photo!");
                        frameDetector.setBestImage(bm);
                    }
                }
                if (claimUpload()) {
                    Logger.d(TAG, "onUpload end go to upload");
                    stepController.setCurrentStep(UiStepController.UiStep.UPLOAD);
                }
                hideMask();
                quitPreviewThread();
            }

            @Override
            public void onError(int code, String s) {
                Logger.e(TAG,"on Error:"+code);
                // Maps engine error codes to the message shown to the user and a short reason; a
                // code not listed leaves errorText and faceMsg as they were.
                switch (code) {
                    case -1490:
                        errorText = "请勿移动人脸，保持正脸对框";
                        faceMsg = "AG_TIME_MISMATCH";
                        break;
                    case -1491:
                        errorText = "未找到人脸";
                        faceMsg = "AG_NO_FACE";
                        break;
                    case -1492:
                    case -1493:
                        errorText = "运行资源不足，请清理重试";
                        faceMsg = "AG_NO_FRAMES";
                        break;
                    case -1494:
                        errorText = "相机参数设置失败";
                        faceMsg = "AG_DELAY_ERROR";
                        break;
                    case -1495:
                        errorText = "请勿移动人脸，保持正脸对框";
                        faceMsg = "AG_FACE_OUTOFSCREEN_C";
                        break;
                    case -1496:
                        errorText = "网络开小差了，请重试";
                        faceMsg = "AG_GROUNDTRUTH_BUG";
                        break;
                    case -1497:
                        errorText = "疑似攻击行为";
                        faceMsg = "AG_INTENSITY_ERROR";
                        break;
                    case -1498:
                        errorText = "疑似攻击行为";
                        faceMsg = "AG_HIGH_COLORTIME";
                        break;
                    case -1450:
                        errorText = "光线太强，请到室内识别";
                        faceMsg = "AG_HIGH_LIGHT";
                        break;
                }

                if (TextUtils.isEmpty(config.getBestPicPath())) {
                    Logger.w(TAG, "live prepare didnt get best photo! Now try live period.");
                    Bitmap bm = null;
                    try {
                        bm = YoutuFaceReflect.getInstance().FRGetBestImg();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(TAG, "FRGetBestImg error:" + e.getMessage());
                    }
                    if (bm != null) {
                        Logger.w(TAG, "live get best photo!");
                        frameDetector.setBestImage(bm);
                    }
                }

                // these codes still upload the live data
                if (code == -1498 || code == -1497 || code == -1450 || code == -1492 || code == -1490) {
                    liveData = s;
                    liveDataReady = true;
                    if (claimUpload()) {
                        Logger.d(TAG, "onUpload end go to upload");
                        stepController.setCurrentStep(UiStepController.UiStep.UPLOAD);
                    }
                    hideMask();
                    quitPreviewThread();
                    return;
                }

                // Local engine failure: the reason is extended with the raw code, so -1494 gives
                // "AG_DELAY_ERROR,-1494", and the failure page opens after the wave finishes.
                faceCode = "41009";//人脸检测引擎错误
                faceMsg = faceMsg + "," + String.valueOf(code);
                ThreadOperate.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        previewLayout.getDynamicWave().finishWave(50, new DynamicWave.WaveCallback() {

                            @Override
                            public void onWaveEnd() {
                                failToResultPage("WBFaceErrorDomainNativeProcess");
                            }
                        });
                    }
                });
                hideMask();
                quitPreviewThread();
            }
        }, new YTPreviewHandlerThread.ISetCameraParameterListener() {

            @Override
            public void onSetMeteringAreas(Rect rect, float left, float top, float scale) {
                Logger.e(TAG, "onDrawRect threadName=" + Thread.currentThread().getName());
                setMeteringArea(rect);
            }

            @Override
            public void onNoFace() {
                Logger.e(TAG, "onDrawRect no face ,threadName=" + Thread.currentThread().getName());
            }
        });
    }

    private void hideMask() {
        // Posted to the main thread because the liveness callbacks that call it run on the
        // liveness thread.
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                previewMask.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public RectF toRectF(Rect rect) {
        // Lets the detector convert a face rect in frame coordinates into view coordinates through
        // the preview layout.
        return previewLayout.transformRect(rect);
    }

    @Override
    public void adjustPromptLayout() {
        // Places the command prompt at the border's top edge and the light prompt at its bottom
        // edge by setting their top margins, for example 300 when the border top is at 300; the
        // other margins reuse the views' current edges.
        Logger.d(TAG, "onFinishPath");
        Logger.d(TAG, "确定提示位置");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) commandHeightView.getLayoutParams();
        int left = commandHeightView.getLeft();
        int top = (int) headBorder.getBorderRect().top;

        Logger.d(TAG, "origin top=" + top);
        int right = commandHeightView.getRight();
        int bottom = commandHeightView.getBottom();

        params.setMargins(left, top, right, bottom);
        commandHeightView.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) lightHeightView.getLayoutParams();

        int left2 = lightHeightView.getLeft();

        int top2 = (int) headBorder.getBorderRect().bottom;
        Logger.d(TAG, "light top=" + top2);

        int right2 = lightHeightView.getRight();
        int bottom2 = lightHeightView.getBottom();

        params2.setMargins(left2, top2, right2, bottom2);
        lightHeightView.setLayoutParams(params2);
    }

    public void setBlurBitmap(final Bitmap blur) {
        // Blurred bitmaps come from the camera frame thread, so setting and showing them is posted
        // to the main thread.
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                previewLayout.setBlurImageView(blur);
                previewLayout.showBlurImage();
            }
        });
    }

    @Override
    public void setBorderRect(RectF rect) {
        headBorder.setBorderRect(rect);
    }

    /**
     * Returns when detached. -1 and -2 become 41003 with the camera permission text and -10
     * becomes 41006; these set retryFlag to "0" and fail through cameraFailed. Any other code,
     * such as 0 from preview start, marks the camera ready.
     */
    public void onCameraResult(VerifyResult vr) {
        if (getActivity() == null) {
            return;
        }
        switch (vr.getCode()) {
            case -1:
            case -2:
                // Both branches produce the same code and user text; they differ only in the
                // analytics event and the reason prefix.
                if (!cameraReady) {
                    // 第一次打开
                    Analytics.report(getActivity().getApplicationContext(), "camera_init_failed",
                            vr.getMessage(), null);
                    faceCode = "41003";//相机打开或预览失败
                    faceMsg = "open/preview failed," + vr.getMessage();
                    errorText = getStringSafe(R.string.wbcf_open_camera_permission);
                    retryFlag = "0";
                    Logger.e(TAG, errorText + ": " + vr.getMessage());
                } else {
                    Logger.w(TAG, "restart camera error");
                    Analytics.report(getActivity().getApplicationContext(), "camera_restart_error",
                            vr.getMessage(), null);
                    faceCode = "41003";//相机打开或预览失败
                    faceMsg = "restart camera error," + vr.getMessage();
                    errorText = getStringSafe(R.string.wbcf_open_camera_permission);
                    retryFlag = "0";
                    Logger.e(TAG, errorText + ": " + vr.getMessage());
                }
                cameraFailed("WBFaceErrorDomainNativeProcess");
                break;
            case -10:
                Analytics.report(getActivity().getApplicationContext(), "camera_file_size_error",
                        "视频大小不满足要求：" + vr.getMessage(), null);
                faceCode = "41006";//视频大小不满足要求
                faceMsg = "FILE_SIZE_ERROR," + vr.getMessage();
                errorText = "视频大小不满足要求";
                retryFlag = "0";
                Logger.e(TAG, errorText + ": " + vr.getMessage());
                cameraFailed("WBFaceErrorDomainNativeProcess");
                break;
            default:
                cameraReady = true;
                break;
        }
    }

    /**
     * Static adapter that passes each engine log level to the same level of the app logger.
     */
    static class FaceLiveLogger implements YTFaceLiveLogger.IFaceLiveLogger {

        @Override
        public void v(String tag, String msg) {
            Logger.v(tag, msg);
        }

        @Override
        public void d(String tag, String msg) {

            Logger.d(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Logger.w(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            Logger.i(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
            Logger.e(tag, msg);
        }

    }


    @Override
    public void setLightText(String text) {
        lightPyrText.setText(text);
    }

    public void setMeteringAreas(List<Camera.Area> areas) {
        // Keeps the list in a field for the param updater and applies it only when the camera
        // reported metering support; an update failure is printed and ignored.
        Logger.e(TAG, "WeCamera setMeteringAreas threadName=" + Thread.currentThread().getName());
        meteringAreas = areas;
        if (meteringSupported) {
            try {
                mWeCamera.updateConfig(new CameraConfigBuilder().paramUpdater(new SimpleParamUpdater() {
                    @Override
                    public void updateParams(Camera.Parameters parameters, CameraDevice cameraDevice) {
                        parameters.setMeteringAreas(meteringAreas);
                    }
                }).build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RectF getBorderRect() {
        return headBorder.getBorderRect();
    }

    @Override
    public void setPercentText(final String text) {
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                lightPercentText.setText(text);
            }
        });
    }

    /**
     * Sizes the preview layout from the dimensions chosen in onCameraOpened; with debug preview
     * on, it also sets the debug overlay's rotation and mirroring and shows it.
     */
    public void updatePreviewSize() {
        Logger.e(TAG, "FaceLiveFragmentNew  setPreviewSize" + Thread.currentThread().getName());
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                previewLayout.setPreviewSize(previewWidth, previewHeight);
                if (FaceConfig.getInstance().isDebugPreview()) {
                    previewLayout.setDebugRotation(computeDisplayOrientation(), isFrontCamera());
                    previewLayout.showDebugView();
                }
            }
        });
    }

    @Override
    public void showTip(final int rsdId) {
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tipText.setText(rsdId);
                String str = getResources().getString(rsdId);
                if (actionCounts.containsKey(str)) {
                    Integer count = (Integer) actionCounts.get(str);
                    actionCounts.put(str, count + 1);
                } else {
                    actionCounts.put(str, 1);
                }

            }
        });
    }

    @Override
    public void setTipColor(final int color){
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tipText.setTextColor(color);
            }
        });
    }

    public void playVoice(int id) {
        // Does nothing when voice is disabled. Otherwise a new one-stream pool on the system
        // stream loads the sound, and SoundLoadListener plays it once loading completes.
        if (config.isPlayVoice()) {
            Logger.d(TAG, "PlayVoice IN");
            this.soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 1);
            if (getActivity() != null && soundPool != null) {
                this.soundId = soundPool.load(getActivity().getApplicationContext(), id, 1);
                soundPool.setOnLoadCompleteListener(new SoundLoadListener(soundId));
            }
        } else {
            Logger.d(TAG, "DONT PlayVoice");
        }
    }

    @Override
    public boolean onPreview() {
        Logger.i(TAG, "preview");
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        tipText.setText(R.string.wbcf_light_keep_face_in);
        if (config.getColorMode().equals("white")) {
            tipText.setTextColor(getColorSafe(R.color.wbcf_black_text));
        } else {
            tipText.setTextColor(getColorSafe(R.color.wbcf_white));
        }
        customerTipText.setText(config.getCustomerTipsInLive());
        playVoice(R.raw.wbcf_keep_face_in);
        if (isTryAgain) {

            previewMask.setVisibility(View.GONE);
            liveState = -1;
            YTUtils.setAppBrightness(getActivity(), 255);
            initFaceLiveEngine();
        }
        if (FaceConfig.getInstance().isRecordVideo()) {
            RecordManager.getInstance().stopRecord(false);
        }
        return true;
    }

    @Override
    public void setBorderState(final int state) {
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                headBorder.setBorderColor(state);
            }
        });
    }

    @Override
    public boolean onFindFace() {
        Logger.i(TAG, "findFace");
        Analytics.report(getActivity().getApplicationContext(), "facepage_predetect_enter", null, null);

        if (findFaceCountdown != null) {
            findFaceCountdown.cancel();
            findFaceCountdown = null;
        }
        if (isCollectingBestPic) {
            Logger.d(TAG,"已经开始拿最佳照片了，赶紧结束");
            frameDetector.stopCollectBestPic(false);
            isCollectingBestPic = false;
        }
        String oldBest = config.getBestPicPath();
        Logger.i(TAG, "old best pic path：" + oldBest);
        if (oldBest != null) {
            String bestPic = config.getBestPicPath();
            if (!TextUtils.isEmpty(bestPic)) {
                File outFile = new File(bestPic);
                if (outFile.exists()) {
                    boolean deleteOldFile = outFile.delete();
                    if (!deleteOldFile) {
                        Logger.e("bestpic", "oldBest file detele failed!");
                    } else {
                        Logger.d("bestpic", "oldBest file detele!");
                    }
                }
            }
            config.setBestPicPath((String) null);
        }
        return false;
    }

    @Override
    public boolean onDetectError() {
        return false;
    }

    @Override
    public boolean onLivePrepare() {
        Logger.i(TAG, "livePrepare");
        Analytics.report(getActivity(), "facepage_face_prepare", null, null);
        showTip(R.string.wbcf_light_keep_face_in);
        frameDetector.startCollectBestPic();
        isCollectingBestPic = true;
        findFaceCountdown = new CountDownTask(500L, 500L) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                frameDetector.stopCollectBestPic(true);
                isCollectingBestPic = false;
                tipText.setText(R.string.wbcf_in_verify);
                Logger.d(TAG, "countDown FINISH, goning to facelive");
                stepController.setCurrentStep(UiStepController.UiStep.FACELIVE);
            }
        }.start();

        return false;
    }

    @Override
    public boolean onFaceLive() {
        Logger.i(TAG, "facelive");
        if (config.isSkipFaceLive()){
            return false;
        }
        Analytics.report(getActivity().getApplicationContext(), "facepage_detect_enter", null, actionCounts);
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tipText.setTextColor(getColorSafe(R.color.wbcf_white));
                customerTipText.setTextColor(getColorSafe(R.color.wbcf_white));
                headBorder.setBorderColor(getColorSafe(R.color.wbcf_sdk_base_blue));
            }
        });
        startRecord();// 录制视频
        //后台线程进入活体检测循环
        startFaceLive();
        return true;
    }

    @Override
    public boolean onPreviewError() {
        return false;
    }

    @Override
    public boolean onUpload2() {
        //录制视频停止
        releaseSound();
        Logger.i(TAG, "upload");
        if (FaceConfig.getInstance().isRecordVideo()) {
            RecordManager.getInstance().stopRecord(true);
        }

        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    previewMask.setVisibility(View.GONE);
                }
            }
        });
        checkRecordFile();

        return false;
    }

    @Override
    public boolean onOutOfTime() {
        Logger.d(TAG, "outOfTime:" + actionCounts.toString());
        Analytics.report(getActivity(), "facepage_exit_timeout", null, actionCounts);
        config.setVerifyFinished(true);
        if (config.getResultListener() != null) {
            FaceVerifyResult result = new FaceVerifyResult();
            result.setSuccess(false);
            result.setOrderNo(config.getOrderNo());
            result.setSign(sign);
            FaceError valueError = new FaceError();
            valueError.setDomain("WBFaceErrorDomainNativeProcess");
            valueError.setCode("41007");
            valueError.setDesc("人脸在框检测超时");
            valueError.setReason("预检测人脸超时");
            result.setError(valueError);
            Properties values = new Properties();
            values.setProperty("errorDesc", valueError.toString());
            Analytics.report(getActivity(), "facepage_returnresult",
                    "41007", values);
            config.getResultListener().onFinish(result);
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
        return false;
    }

    @Override
    public boolean onRiskLimit() {
        config.setVerifyFinished(true);
        if (config.getResultListener() != null) {
            FaceVerifyResult result = new FaceVerifyResult();
            result.setSuccess(false);
            result.setOrderNo(config.getOrderNo());
            result.setSign((String) null);
            FaceError valueError = new FaceError();
            valueError.setDomain("WBFaceErrorDomainNativeProcess");
            valueError.setCode("41010");
            valueError.setDesc("风险控制超出次数");
            valueError.setReason("风险控制超出次数");
            result.setError(valueError);
            Properties values = new Properties();
            values.setProperty("errorDesc", valueError.toString());
            Analytics.report(getActivity(), "facepage_returnresult",
                    "41010", values);
            config.getResultListener().onFinish(result);
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
        return false;
    }

    @Override
    public boolean onFinished() {
        Logger.i(TAG, "finished!");
        if (recordCountdown != null) {
            recordCountdown.cancel();
            recordCountdown = null;
        }
        if (findFaceCountdown != null) {
            findFaceCountdown.cancel();
            findFaceCountdown = null;
        }
        frameDetector.release(true);
        releaseSound();
        if (FaceConfig.getInstance().isRecordVideo()) {
            RecordManager.getInstance().release();
        }
        return false;
    }

    /**
     * Static so it keeps only the activity, config and controller it was built with rather than
     * the fragment; a home press ends the flow as a user cancel with code 41000 and finishes that
     * activity.
     */
    static class HomeKeyListener implements HomeWatcher.HomeKeyCallback {

        private FaceVerifySdk config;

        private Activity activity;

        private UiStepController uiStepController;

        public HomeKeyListener(FaceVerifySdk config, Activity activity,UiStepController uiStepController) {
            this.config = config;
            this.activity = activity;
            this.uiStepController = uiStepController;

        }

        @Override
        public void onHomePressed() {
            Logger.e(TAG, "onHomePressed");
            // The exit event name depends on whether the home press came during upload or during
            // the face steps.
            String actionText = uiStepController.getCurrentStep() == UiStepController.UiStep.UPLOAD ? "uploadpage_exit_self" :
                    "facepage_exit_self";
            Analytics.report(activity.getApplicationContext(), actionText, "点击home键返回", null);
            uiStepController.setCurrentStep(UiStepController.UiStep.FINISHED);
            config.setVerifyFinished(true);
            if (config.getResultListener() != null) {
                FaceVerifyResult result = new FaceVerifyResult();
                result.setSuccess(false);
                result.setOrderNo(config.getOrderNo());
                result.setSign((String) null);
                FaceError valueError = new FaceError();
                valueError.setDomain("WBFaceErrorDomainNativeProcess");
                valueError.setCode("41000");
                valueError.setDesc("用户取消");
                valueError.setReason("手机home键：用户验证中取消");
                result.setError(valueError);
                Properties values = new Properties();
                values.setProperty("errorDesc", valueError.toString());
                Analytics.report(activity, "facepage_returnresult",
                        "41000", values);
                config.getResultListener().onFinish(result);
            }
            activity.finish();
        }

        @Override
        public void onHomeLongPressed() {
            Logger.e(TAG, "onHomeLongPressed");
        }
    }
}
