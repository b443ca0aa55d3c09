package com.webank.mbank.wecamera.config.feature;

/**
 * Stand-in for WeBank's camera library (WeCamera): how the preview fills its view.
 */
public enum CropMode {
    CROP_CENTER
}
