package com.webank.mbank.wecamera.preview;

/**
 * Stand-in for WeBank's camera library (WeCamera).
 */
public interface PreviewFrameListener {
    void onPreviewFrame(PreviewFrame frame);
}
