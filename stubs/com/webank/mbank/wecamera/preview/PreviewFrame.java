package com.webank.mbank.wecamera.preview;

import com.webank.mbank.wecamera.config.feature.Size;

/**
 * Stand-in for WeBank's camera library (WeCamera): one NV21 preview frame.
 */
public class PreviewFrame {
    private final byte[] data;
    private final Size size;

    public PreviewFrame(byte[] data, Size size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public Size getSize() {
        return size;
    }
}
