/*
 * Accepts only an exact preview size: 1280x720 when FaceConfig reports high pixel, otherwise
 * 640x480. It returns the first supported entry with those dimensions, returns null when none
 * matches, and never takes a nearby size.
 */
package com.webank.facelight.ui.camera;

import com.webank.facelight.config.FaceConfig;
import com.webank.mbank.wecamera.config.feature.Size;
import com.webank.mbank.wecamera.config.selector.FeatureSelector;
import com.webank.mbank.wecamera.hardware.v1.CameraDevice;

import java.util.List;

/**
 * 预览尺寸: 需要 720p 时 1280x720, 否则 640x480; 相机不支持时交给下一个选择器.
 */
public class PreviewSizeSelector implements FeatureSelector<Size> {

    @Override
    public Size select(List<Size> supported, CameraDevice device) {
        boolean high = FaceConfig.getInstance().isHighPixel();
        for (Size size : supported) {
            if (size.width == (high ? 1280 : 640) && size.height == (high ? 720 : 480)) {
                return size;
            }
        }
        return null;
    }
}
