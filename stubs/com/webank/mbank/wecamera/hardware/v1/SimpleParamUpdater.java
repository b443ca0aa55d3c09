package com.webank.mbank.wecamera.hardware.v1;

import android.hardware.Camera;

/**
 * Stand-in for WeBank's camera library (WeCamera): changes the parameters before they are applied.
 */
public interface SimpleParamUpdater {
    void updateParams(Camera.Parameters parameters, CameraDevice cameraDevice);
}
