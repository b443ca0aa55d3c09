/*
 * Frame helpers: rotates an NV21 camera frame a quarter turn for face tracking, and reads a whole
 * file into a byte array.
 */
package com.webank.facelight.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FaceDataUtils {

    /**
     * NV21 帧顺时针转 270 度(逆时针 90 度), 宽高互换.
     */
    public static byte[] rotateDegree270(byte[] nv21, int width, int height) {
        byte[] out = new byte[nv21.length];
        int i = 0;
        // Y plane: output row r is input column width-1-r read top to bottom, so a 640x480 frame
        // becomes 480 wide and 640 tall.
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                out[i++] = nv21[y * width + x];
            }
        }
        int uv = width * height;
        // The chroma plane is moved in 2-byte pairs, pair columns right to left and chroma rows
        // top down, keeping each pair's byte order so the result stays NV21.
        for (int x = width - 2; x >= 0; x -= 2) {
            for (int y = 0; y < height / 2; y++) {
                out[i++] = nv21[uv + y * width + x];
                out[i++] = nv21[uv + y * width + x + 1];
            }
        }
        return out;
    }

    public static byte[] toBytes(String path) throws IOException {
        File file = new File(path);
        // Sized from the file length at open time; if the file ends early, the loop stops and the
        // rest stays zero.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return bytes;
    }
}
