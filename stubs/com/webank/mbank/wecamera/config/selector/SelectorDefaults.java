package com.webank.mbank.wecamera.config.selector;

import android.hardware.Camera;

import com.webank.mbank.wecamera.hardware.v1.CameraDevice;

import java.util.List;

/**
 * Stand-in for WeBank's camera library (WeCamera): default choices.
 */
public class SelectorDefaults {

    /**
     * The display orientation for a portrait screen: the camera's mounting angle, mirrored for the front camera.
     */
    public static FeatureSelector<Integer> defaultDisplayOrientation() {
        return new FeatureSelector<Integer>() {
            @Override
            public Integer select(List<Integer> supported, CameraDevice device) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(device.getCameraId(), info);
                return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation;
            }
        };
    }
}
