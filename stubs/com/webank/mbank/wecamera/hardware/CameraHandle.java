package com.webank.mbank.wecamera.hardware;

/**
 * Stand-in for WeBank's camera library (WeCamera): an open camera.
 */
public interface CameraHandle {
}
