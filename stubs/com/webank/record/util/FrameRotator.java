package com.webank.record.util;

/**
 * Stand-in for WeBank's recorder library (not served): turns an NV21 frame 90 degrees clockwise.
 */
public class FrameRotator {

    public static byte[] rotate(byte[] nv21, int width, int height) {
        byte[] out = new byte[nv21.length];
        int i = 0;
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                out[i++] = nv21[y * width + x];
            }
        }
        int uv = width * height;
        for (int x = 0; x < width; x += 2) {
            for (int y = height / 2 - 1; y >= 0; y--) {
                out[i++] = nv21[uv + y * width + x];
                out[i++] = nv21[uv + y * width + x + 1];
            }
        }
        return out;
    }
}
