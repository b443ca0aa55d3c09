package com.webank.mbank.wecamera.config;

import com.webank.mbank.wecamera.hardware.v1.SimpleParamUpdater;

import java.util.List;

/**
 * Stand-in for WeBank's camera library (WeCamera): parameter changes for an open camera.
 */
public class CameraConfig {
    public final List<SimpleParamUpdater> updaters;

    public CameraConfig(List<SimpleParamUpdater> updaters) {
        this.updaters = updaters;
    }
}
