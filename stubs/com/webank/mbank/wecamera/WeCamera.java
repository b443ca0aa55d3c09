package com.webank.mbank.wecamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.webank.mbank.wecamera.config.CameraConfig;
import com.webank.mbank.wecamera.config.CameraSelection;
import com.webank.mbank.wecamera.config.feature.CameraFacing;
import com.webank.mbank.wecamera.config.feature.Size;
import com.webank.mbank.wecamera.error.CameraErrorRegistry;
import com.webank.mbank.wecamera.error.CameraException;
import com.webank.mbank.wecamera.hardware.PreviewSession;
import com.webank.mbank.wecamera.hardware.v1.CameraDevice;
import com.webank.mbank.wecamera.hardware.v1.SimpleParamUpdater;
import com.webank.mbank.wecamera.log.CameraLogs;
import com.webank.mbank.wecamera.preview.PictureFrames;
import com.webank.mbank.wecamera.preview.PreviewFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for WeBank's camera library (WeCamera, not served). It opens the Camera v1 device of the
 * chosen facing and applies the selectors and updaters, as the library does; the preview frames
 * come from a picture (setPicture: what the camera sees), turned as the camera's mounting and
 * facing turn a real sensor's frames, about 20 a second, on the camera thread. Without a picture
 * the camera sees a plain grey scene.
 */
public class WeCamera {

    private static volatile Bitmap picture;

    private final WeCameraBuilder builder;
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private Camera camera;
    private CameraDevice device;
    private Size previewSize;
    private volatile boolean previewing;
    private Thread cameraThread;

    WeCamera(WeCameraBuilder builder) {
        this.builder = builder;
    }

    /**
     * What the camera sees from now on, upright as a person in front of it would see it.
     */
    public static void setPicture(Bitmap scene) {
        picture = scene;
    }

    public synchronized void start() {
        if (cameraThread != null) {
            return;
        }
        previewing = true;
        cameraThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (open()) {
                    feed();
                }
            }
        }, "WeCamera");
        cameraThread.start();
    }

    private boolean open() {
        int facing = builder.facing == CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing) {
                    camera = Camera.open(id);
                    device = new CameraDevice(camera, id);
                }
            }
            if (camera == null) {
                throw new IllegalStateException("no " + builder.facing + " camera");
            }
        } catch (RuntimeException e) {
            error(new CameraException(1, "open camera failed: " + e.getMessage(), e));
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Size> sizes = new ArrayList<>();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                sizes.add(new Size(size.width, size.height));
            }
            previewSize = builder.previewSize == null ? null : builder.previewSize.select(sizes, device);
            if (previewSize == null) {
                previewSize = new Size(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
            }
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            String focus = builder.focusMode == null || parameters.getSupportedFocusModes() == null ? null
                    : builder.focusMode.select(parameters.getSupportedFocusModes(), device);
            if (focus != null) {
                parameters.setFocusMode(focus);
            }
            for (SimpleParamUpdater updater : builder.updaters) {
                updater.updateParams(parameters, device);
            }
            camera.setParameters(parameters);
            if (builder.displayOrientation != null) {
                Integer orientation = builder.displayOrientation.select(new ArrayList<Integer>(), device);
                camera.setDisplayOrientation(orientation == null ? 0 : orientation);
            }
        } catch (RuntimeException e) {
            error(new CameraException(11, "camera parameters refused: " + e.getMessage(), e));
            return false;
        }
        PreviewSession session = new PreviewSession();
        for (CameraListener listener : listeners) {
            listener.onCameraOpened(session, device, new CameraSelection(previewSize));
        }
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            error(new CameraException(3, "start preview failed: " + e.getMessage(), e));
            return false;
        }
        for (CameraListener listener : listeners) {
            listener.onPreviewStarted(session);
        }
        CameraLogs.d("WeCamera", "preview started, %s", previewSize);
        return true;
    }

    private void feed() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(device.getCameraId(), info);
        Bitmap shown = null;
        byte[] frame = null;
        while (previewing) {
            Bitmap scene = picture;
            if (frame == null || scene != shown) {
                shown = scene;
                frame = PictureFrames.nv21(sensorView(scene, info));
                showInView(scene);
            }
            if (builder.frameListener != null) {
                builder.frameListener.onPreviewFrame(new PreviewFrame(frame.clone(), previewSize));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The scene as the sensor records it: mirrored for the front camera, then turned back by the
     * mounting angle, scaled to cover the preview size.
     */
    private Bitmap sensorView(Bitmap scene, Camera.CameraInfo info) {
        Bitmap out = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
        if (scene == null) {
            out.eraseColor(0xff808080);
            return out;
        }
        int turn = (360 - info.orientation) % 360;
        boolean sideways = turn % 180 != 0;
        float w = sideways ? scene.getHeight() : scene.getWidth();
        float h = sideways ? scene.getWidth() : scene.getHeight();
        float scale = Math.max(previewSize.width / w, previewSize.height / h);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-scene.getWidth() / 2f, -scene.getHeight() / 2f);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(turn);
        matrix.postScale(scale, scale);
        matrix.postTranslate(previewSize.width / 2f, previewSize.height / 2f);
        new android.graphics.Canvas(out).drawBitmap(scene, matrix, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private void showInView(final Bitmap scene) {
        if (builder.view != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    builder.view.setImageBitmap(scene);
                }
            });
        }
    }

    private void error(CameraException e) {
        CameraLogs.e("WeCamera", e, "%s", e.getMessage());
        if (builder.errorListener != null) {
            builder.errorListener.onError(e);
        }
        CameraErrorRegistry.report(e);
    }

    public synchronized void stop() {
        previewing = false;
        if (cameraThread != null) {
            cameraThread.interrupt();
            try {
                cameraThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            cameraThread = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            for (CameraListener listener : listeners) {
                listener.onCameraClosed();
            }
        }
    }

    public void release() {
        stop();
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    public synchronized void updateConfig(CameraConfig config) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            for (SimpleParamUpdater updater : config.updaters) {
                updater.updateParams(parameters, device);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            error(new CameraException(21, "update parameters failed: " + e.getMessage(), e));
        }
    }

    public void registerCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void unregisterCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }
}
