package com.webank.record;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for WeBank's recorder library (MediaCodec to MP4, not served): between startRecord and
 * stopRecord the frames are written one after another as JPEG pictures (a motion-JPEG file) at
 * getVideoFilePath; stopRecord(false) deletes the file.
 */
public class RecordManager {

    private static final RecordManager INSTANCE = new RecordManager();

    private File file;
    private FileOutputStream out;
    private int width;
    private int height;

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        file = new File(context.getFilesDir(), "wbcf_record.mjpg");
    }

    public boolean createMediaCodec(Context context, int cameraId, int previewWidth, int previewHeight) {
        width = previewWidth;
        height = previewHeight;
        return file != null && width > 0 && height > 0;
    }

    public synchronized void startRecord() {
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            out = null;
        }
    }

    public synchronized void onPreviewFrame(byte[] nv21, int frameWidth, int frameHeight) {
        if (out == null || frameWidth != width || frameHeight != height) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 60, jpeg);
        try {
            jpeg.writeTo(out);
        } catch (IOException e) {
            stopRecord(false);
        }
    }

    public synchronized void stopRecord(boolean keep) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                keep = false;
            }
            out = null;
        }
        if (!keep && file != null) {
            file.delete();
        }
    }

    public String getVideoFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    public void release() {
        stopRecord(true);
    }
}
