package com.webank.mbank.wecamera.config;

import com.webank.mbank.wecamera.config.feature.Size;

/**
 * Stand-in for WeBank's camera library (WeCamera): what was chosen when the camera opened.
 */
public class CameraSelection {
    private final Size previewSize;

    public CameraSelection(Size previewSize) {
        this.previewSize = previewSize;
    }

    public Size previewSize() {
        return previewSize;
    }
}
