/*
 * Computes the preview display rotation from the screen rotation and the camera's mounting
 * orientation, without looking at the supported list. It returns null when no activity was given.
 */
package com.webank.facelight.ui.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.webank.mbank.wecamera.config.selector.FeatureSelector;
import com.webank.mbank.wecamera.hardware.v1.CameraDevice;

import java.util.List;

/**
 * 预览方向: 由屏幕当前的旋转与相机的安装角度算出, 前置相机按镜像计算.
 */
public class RotationSelector implements FeatureSelector<Integer> {

    private final Activity activity;

    public RotationSelector(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Integer select(List<Integer> supported, CameraDevice device) {
        if (activity == null) {
            return null;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(device.getCameraId(), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: orientation 270 with the screen at 0 gives (360 - 270) % 360 = 90. The
            // outer modulo turns a sum of 0 into 0 rather than 360.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 with the screen at 90 gives 0. Adding 360 keeps the result
        // from going negative.
        return (info.orientation - degrees + 360) % 360;
    }
}
