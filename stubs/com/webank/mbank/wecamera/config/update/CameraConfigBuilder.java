package com.webank.mbank.wecamera.config.update;

import com.webank.mbank.wecamera.config.CameraConfig;
import com.webank.mbank.wecamera.hardware.v1.SimpleParamUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WeBank's camera library (WeCamera): collects parameter updaters.
 */
public class CameraConfigBuilder {
    private final List<SimpleParamUpdater> updaters = new ArrayList<>();

    public CameraConfigBuilder paramUpdater(SimpleParamUpdater updater) {
        updaters.add(updater);
        return this;
    }

    public CameraConfig build() {
        return new CameraConfig(updaters);
    }
}
