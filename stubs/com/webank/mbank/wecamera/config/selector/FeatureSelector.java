package com.webank.mbank.wecamera.config.selector;

import com.webank.mbank.wecamera.hardware.v1.CameraDevice;

import java.util.List;

/**
 * Stand-in for WeBank's camera library (WeCamera): picks one of the values the camera supports,
 * or null to leave the choice to the next selector.
 */
public interface FeatureSelector<T> {
    T select(List<T> supported, CameraDevice device);
}
