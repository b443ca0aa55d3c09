/*
 * Picks a focus mode from the camera's supported list: FOCUS_MODE_AUTO when it is listed,
 * otherwise the first entry, and null when the list is empty.
 */
package com.webank.facelight.ui.camera;

import android.hardware.Camera;

import com.webank.mbank.wecamera.config.selector.FeatureSelector;
import com.webank.mbank.wecamera.hardware.v1.CameraDevice;

import java.util.List;

/**
 * 其次: 自动对焦, 再其次相机的第一种方式.
 */
public class ExposureSelector implements FeatureSelector<String> {

    @Override
    public String select(List<String> supported, CameraDevice device) {
        if (supported.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return supported.isEmpty() ? null : supported.get(0);
    }
}
