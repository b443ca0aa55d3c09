/*
 * Chooses FOCUS_MODE_CONTINUOUS_VIDEO when the camera lists it and returns null otherwise, with no
 * fallback mode.
 */
package com.webank.facelight.ui.camera;

import android.hardware.Camera;

import com.webank.mbank.wecamera.config.selector.FeatureSelector;
import com.webank.mbank.wecamera.hardware.v1.CameraDevice;

import java.util.List;

/**
 * 对焦: 支持时用视频连续对焦.
 */
public class FocusSelector implements FeatureSelector<String> {

    @Override
    public String select(List<String> supported, CameraDevice device) {
        return supported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : null;
    }
}
