package com.webank.mbank.wecamera.config.feature;

/**
 * Stand-in for WeBank's camera library (WeCamera): which camera to open.
 */
public enum CameraFacing {
    FRONT, BACK
}
