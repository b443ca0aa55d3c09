package com.tencent.youtufacelive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.youtuface.DataPack;
import com.tencent.youtuface.YoutuFaceReflect;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for Tencent YouTu's reflection liveness thread (libYTFaceReflect, not served). Frames
 * (message 1: frame_data, width, height) are counted and their brightness measured per mask state
 * the screen reports (setState 0, 1, 2); message 2 ends the run and hands the collected data on as
 * {"frames":[..],"luma":[..]} with the last start-state frame as the engine's best image.
 */
public class YTPreviewHandlerThread extends HandlerThread implements Handler.Callback {

    public interface IUploadListener {
        void onUpload(String data, DataPack dataPack);

        void onError(int code, String msg);
    }

    public interface ISetCameraParameterListener {
        void onSetMeteringAreas(Rect rect, float left, float top, float scale);

        void onNoFace();
    }

    private final IUploadListener uploadListener;
    private final ISetCameraParameterListener cameraListener;
    private volatile int state = -1;
    private volatile int tag = 1;
    private DataPack pack = new DataPack();
    private byte[] lastFrame;
    private int lastWidth;
    private int lastHeight;
    private boolean meteringSet;

    public YTPreviewHandlerThread(String name, IUploadListener uploadListener, ISetCameraParameterListener cameraListener) {
        super(name);
        this.uploadListener = uploadListener;
        this.cameraListener = cameraListener;
    }

    public synchronized void setState(int newState) {
        if (newState == 0 && state != 0) {
            pack = new DataPack();
        }
        state = newState;
    }

    public void setIndex(int index, int innerTickCount, int innerTickFinalCount) {
    }

    public void setTag(int rotateTag) {
        tag = rotateTag;
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        if (msg.what == 1 && state >= 0 && state <= 2) {
            Bundle data = msg.getData();
            byte[] frame = data.getByteArray("frame_data");
            int width = data.getInt("width"), height = data.getInt("height");
            long sum = 0;
            for (int i = 0; i < width * height; i += 16) {
                sum += frame[i] & 0xff;
            }
            double mean = (double) sum / Math.max(1, width * height / 16);
            pack.luma[state] = (pack.luma[state] * pack.frames[state] + mean) / (pack.frames[state] + 1);
            pack.frames[state]++;
            if (state == 0) {
                lastFrame = frame;
                lastWidth = width;
                lastHeight = height;
                if (!meteringSet) {
                    meteringSet = true;
                    cameraListener.onSetMeteringAreas(new Rect(width / 4, height / 4, width * 3 / 4, height * 3 / 4), 0, 0, 1);
                }
            }
        } else if (msg.what == 2) {
            if (lastFrame != null) {
                YoutuFaceReflect.getInstance().setBestImage(bestImage());
            }
            uploadListener.onUpload("{\"frames\":[" + pack.frames[0] + "," + pack.frames[1] + "," + pack.frames[2]
                    + "],\"luma\":[" + (int) pack.luma[0] + "," + (int) pack.luma[1] + "," + (int) pack.luma[2] + "]}", pack);
        }
        return true;
    }

    private Bitmap bestImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(lastFrame, ImageFormat.NV21, lastWidth, lastHeight, null).compressToJpeg(new Rect(0, 0, lastWidth, lastHeight), 90, out);
        Bitmap frame = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        if (frame == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(tag == 6 || tag == 5 ? 90 : tag == 7 ? 270 : 0);
        if (tag == 5 || tag == 7) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    }
}
