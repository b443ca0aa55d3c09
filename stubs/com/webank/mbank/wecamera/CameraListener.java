package com.webank.mbank.wecamera;

import com.webank.mbank.wecamera.config.CameraSelection;
import com.webank.mbank.wecamera.hardware.CameraHandle;
import com.webank.mbank.wecamera.hardware.PreviewSession;

/**
 * Stand-in for WeBank's camera library (WeCamera): camera events, called on the camera thread.
 */
public abstract class CameraListener {

    public void onCameraOpened(PreviewSession session, CameraHandle handle, CameraSelection selection) {
    }

    public void onPreviewStarted(PreviewSession session) {
    }

    public void onCameraClosed() {
    }
}
