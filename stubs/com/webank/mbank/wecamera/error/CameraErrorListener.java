package com.webank.mbank.wecamera.error;

/**
 * Stand-in for WeBank's camera library (WeCamera).
 */
public interface CameraErrorListener {
    void onError(CameraException e);
}
