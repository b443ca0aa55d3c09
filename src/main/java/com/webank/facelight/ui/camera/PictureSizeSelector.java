/*
 * Returns the supported size whose pixel count is closest to 307200 (640x480), keeping the earlier
 * size on a tie. For example, 800x600 (480000, off by 172800) loses to 640x360 (230400, off by
 * 76800). An empty list gives null.
 */
package com.webank.facelight.ui.camera;

import com.webank.mbank.wecamera.config.feature.Size;
import com.webank.mbank.wecamera.config.selector.FeatureSelector;
import com.webank.mbank.wecamera.hardware.v1.CameraDevice;

import java.util.List;

/**
 * 其次: 面积最接近 640x480 的尺寸.
 */
public class PictureSizeSelector implements FeatureSelector<Size> {

    @Override
    public Size select(List<Size> supported, CameraDevice device) {
        Size best = null;
        for (Size size : supported) {
            if (best == null || Math.abs(size.width * size.height - 307200) < Math.abs(best.width * best.height - 307200)) {
                best = size;
            }
        }
        return best;
    }
}
