package com.webank.mbank.wecamera;

import android.content.Context;

import com.webank.mbank.wecamera.config.feature.CameraFacing;
import com.webank.mbank.wecamera.config.feature.CropMode;
import com.webank.mbank.wecamera.config.feature.Size;
import com.webank.mbank.wecamera.config.selector.FeatureSelector;
import com.webank.mbank.wecamera.error.CameraErrorListener;
import com.webank.mbank.wecamera.hardware.SizeStrategy;
import com.webank.mbank.wecamera.hardware.v1.SimpleParamUpdater;
import com.webank.mbank.wecamera.log.CameraLogs;
import com.webank.mbank.wecamera.preview.PreviewFrameListener;
import com.webank.mbank.wecamera.view.WeCameraView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WeBank's camera library (WeCamera, not served): collects the camera's settings.
 */
public class WeCameraBuilder {
    final Context context;
    CameraFacing facing = CameraFacing.BACK;
    WeCameraView view;
    CameraErrorListener errorListener;
    FeatureSelector<Size> previewSize;
    FeatureSelector<String> focusMode;
    FeatureSelector<Integer> displayOrientation;
    PreviewFrameListener frameListener;
    final List<SimpleParamUpdater> updaters = new ArrayList<>();

    public WeCameraBuilder(Context context) {
        this.context = context;
    }

    public WeCameraBuilder facing(CameraFacing facing) {
        this.facing = facing;
        return this;
    }

    public WeCameraBuilder into(WeCameraView view) {
        this.view = view;
        return this;
    }

    public WeCameraBuilder sizeStrategy(SizeStrategy strategy) {
        return this;
    }

    public WeCameraBuilder logger(CameraLogs.LogPrinter printer) {
        CameraLogs.setLogDelegate(printer);
        return this;
    }

    public WeCameraBuilder errorListener(CameraErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public WeCameraBuilder cropMode(CropMode mode) {
        return this;
    }

    public WeCameraBuilder previewSize(FeatureSelector<Size> selector) {
        previewSize = selector;
        return this;
    }

    public WeCameraBuilder focusMode(FeatureSelector<String> selector) {
        focusMode = selector;
        return this;
    }

    public WeCameraBuilder displayOrientation(FeatureSelector<Integer> selector) {
        displayOrientation = selector;
        return this;
    }

    public WeCameraBuilder previewFrameListener(PreviewFrameListener listener) {
        frameListener = listener;
        return this;
    }

    public WeCameraBuilder paramUpdater(SimpleParamUpdater updater) {
        updaters.add(updater);
        return this;
    }

    public WeCamera build() {
        return new WeCamera(this);
    }
}
