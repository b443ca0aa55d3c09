package com.webank.mbank.wecamera.config.feature;

/**
 * Stand-in for WeBank's camera library (WeCamera, not served): a preview size, read both as fields
 * and as methods.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
