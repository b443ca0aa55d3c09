package com.webank.mbank.wecamera.hardware.v1;

import android.hardware.Camera;

import com.webank.mbank.wecamera.hardware.CameraHandle;

/**
 * Stand-in for WeBank's camera library (WeCamera): a Camera v1 device and its id.
 */
public class CameraDevice implements CameraHandle {
    private final Camera camera;
    private final int cameraId;

    public CameraDevice(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }
}
