/*
 * Owns one Camera1 device for a capture screen. openDriver opens the back camera (or the only
 * camera) and sets the display orientation. It then attaches the surface, has
 * CameraConfigurationManager apply the parameters and installs PreviewFrameProcessor as the
 * preview callback. startPreview, requestPreviewFrame, the torch methods and closeDriver only act
 * once openDriver has left a camera in place, because each of them checks for null. Every open or
 * configuration failure is reported through CameraErrorCallback with code -11 and leaves camera
 * null. The display orientation it computes is also stored in OcrSettings for the guide-rectangle
 * mapping.
 */
package com.webank.mbank.ocr.capture;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.webank.common.log.Logger;
import com.webank.mbank.ocr.OcrSettings;
import com.webank.mbank.ocr.tools.FramingRectManager;
import com.webank.mbank.ocr.ui.CaptureActivity;

import java.lang.ref.WeakReference;

public class CameraManager {
    private static final String TAG = "c";
    private Camera camera;
    /**
     * Set true by startPreview and false by closeDriver, or by callers through setPreviewing;
     * startPreview uses it to skip a second start.
     */
    private boolean previewing = false;
    private CameraConfigurationManager configManager;
    private PreviewFrameProcessor previewCallback;
    /**
     * Filled by openCamera for the camera it examined; configureDisplayOrientation reads its
     * facing and sensor orientation.
     */
    private Camera.CameraInfo cameraInfo;
    private Context context;
    private Point screenResolution;
    private CameraError cameraError; // 摄像头错误信息
    private CameraErrorCallback errorCallback;

    /**
     * Creates the camera manager for the calling Activity.
     *
     * @param context The Activity which wants to use the camera.
     */
    public CameraManager(WeakReference<CaptureActivity> context, CameraErrorCallback callback, boolean isBankCard) {
        // context.get() must not be null here. Only the application context is kept, while
        // PreviewFrameProcessor receives the weak reference itself.
        Logger.i(TAG, "CameraManager: ");
        this.context = context.get().getApplicationContext();
        this.screenResolution = FramingRectManager.getInstance(this.context).getScreenSize();
        configManager = new CameraConfigurationManager(this.context, screenResolution, isBankCard);
        previewCallback = new PreviewFrameProcessor(context, isBankCard);
        cameraError = new CameraError();
        errorCallback = callback;
    }

    /**
     * Rotation codes other than the four Surface constants map to 0 degrees.
     */
    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    @SuppressWarnings("deprecation")
    private static Display getDefaultDisplay2(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    public CameraConfigurationManager getConfigManager() {
        return configManager;
    }

    /**
     * Hands the preview frames to the given Handler.
     */
    public void requestPreviewFrame(Handler handler) {
        // Without an open camera the handler is dropped, so this only takes effect after a
        // successful openDriver.
        if (camera != null) {
            previewCallback.setHandler(handler);
        }
    }

    /**
     * One CameraError instance is reused, so a callback that keeps the object will see a later
     * error overwrite its code and message.
     */
    private void notifyError(int errorCode, String msg) {
        cameraError.setErrorCode(errorCode);
        cameraError.setErrorMessage(msg);
        if (errorCallback != null)
            errorCallback.onCameraError(cameraError);
    }

    /**
     * Opens the camera and configures it for the given surface.
     */
    public void openDriver(SurfaceHolder holder) {
        if (camera == null) {
            try {
                // -1 is not a valid index, so when there are several cameras openCamera looks for
                // the first back-facing one.
                camera = openCamera(-1);
                if (null == camera) {
                    notifyError(-11, "Open Camera error:camera is null ");
                    return;
                }

                // Must follow openCamera, because it reads the cameraInfo that openCamera just
                // filled for this camera.
                configureDisplayOrientation();

                camera.setPreviewDisplay(holder);
                Parameters parameters;
                try {
                    // Handled apart from the outer catch, so the camera is released and this
                    // specific message is reported.
                    parameters = camera.getParameters();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    camera.release();
                    camera = null;
                    notifyError(-11, "get Camera.Parameters error:parameters is null ");
                    return;
                }

                // Chooses or reuses the preview size and applies format, focus and metering before
                // any frames flow.
                configManager.initialize(parameters, camera);
                camera.setPreviewCallback(previewCallback);
                Logger.i(TAG, "setDesiredCameraParameters");

            } catch (Exception e) {
                // The outer catch covers setPreviewDisplay and configuration. The camera is
                // released and the field is cleared even if release itself throws.
                if (null != camera) {
                    try {
                        camera.release();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    } finally {
                        camera = null;
                    }
                }
                notifyError(-11, "Open Camera error: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * With exactly one camera, it is opened whatever way it faces. With several, a valid id opens
     * that camera; otherwise the first back-facing one is opened, and if none faces back the
     * result is null. Camera.open can throw, and openDriver catches that.
     */
    private Camera openCamera(int id) {
        Camera ret = null;
        cameraInfo = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras <= 0) {
            return null;
        } else if (1 == numCameras) {
            ret = Camera.open(0);
            Camera.getCameraInfo(0, cameraInfo);
        } else if (id >= 0 && id < numCameras) {
            ret = Camera.open(id);
            Camera.getCameraInfo(id, cameraInfo);
        } else {
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (Camera.CameraInfo.CAMERA_FACING_BACK == cameraInfo.facing) {
                    ret = Camera.open(i);
                    Logger.d(TAG, "打开相机成功");
                    break;
                }
            }
        }
        return ret;
    }

    private void configureDisplayOrientation() {
        int cameraDegree = cameraInfo.orientation;
        // Display.getOrientation is the older name for the display rotation code.
        int displayDegree = rotationToDegrees(getDefaultDisplay2(context).getOrientation());
        // Back camera: (sensor - display + 360) % 360; for example, sensor 90 with display 0 gives
        // 90. Front camera compensates for mirroring: sensor 270 with display 0 gives 360 - 270 =
        // 90. The outer % 360 turns a front-camera result of 360 into 0, so the result always lies
        // in 0..359.
        int result = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 - (cameraDegree + displayDegree) % 360 : cameraDegree - displayDegree + 360) % 360;
        Logger.i(TAG, "alexdoe camera.setDisplayOrientation(result) " + result);
        // Stored for FramingRectManager.computePreviewCaptureRect, which swaps axes when this
        // value is 90 or 270.
        OcrSettings.getInstance().setDisplayOrientation(result);
        camera.setDisplayOrientation(result);
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    public boolean isPreviewing() {
        return this.previewing;
    }

    public PreviewFrameProcessor getPreviewCallback() {
        return previewCallback;
    }

    public void startPreview() {
        Logger.i(TAG, "startPreview ---------");
        if (null != this.camera && !previewing) {
            try {
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            previewing = true;
        }
    }

    public void turnOnTorch() {
        if (camera != null) {
            try {
                // The parameters are read, changed and written back whole, so other settings keep
                // their configured values. A device without a torch mode can throw here, and the
                // error is only logged.
                Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                Logger.w(TAG, "Could not set flash mode: " + e);
            }
        }
    }

    public void turnOffTorch() {
        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                Logger.w(TAG, "Could not set flash mode: " + e);
            }
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Closes the camera driver if still in use.
     */
    public void closeDriver() {
        if (null != camera) {
            try {
                this.setPreviewing(false);
                // Detaching the callback before release keeps PreviewFrameProcessor from being
                // called for this camera afterwards.
                camera.setPreviewDisplay(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
                // If any step above throws, release is still attempted. camera is then cleared, so
                // a later openDriver opens the device again.
                camera.release();
            }
            camera = null;
        }
    }

    /**
     * Mutable holder of the latest error code and message, shared by every notifyError call.
     */
    public class CameraError {

        private int errorCode = 0;
        private String errorMessage = null;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

    }

    /**
     * Invoked by notifyError each time opening or configuring the camera fails.
     */
    public interface CameraErrorCallback {
        void onCameraError(CameraError error);
    }
}
