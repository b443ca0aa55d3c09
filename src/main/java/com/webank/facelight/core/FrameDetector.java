/*
 * detect runs once per camera frame and moves the shared step controller on. check scores one face
 * and returns a tip string resource, 0 when good. showState repaints the tip and border only when
 * the tip changes. go hops to the main thread and changes step only if the step is still the
 * expected one. Call setStepController before frames arrive, or detect returns at once. The
 * best-picture fields are written under the object lock in detect, startCollectBestPic and
 * stopCollectBestPic.
 */
package com.webank.facelight.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;

import com.tencent.youtufacetrack.YoutuFaceTracker;
import com.webank.common.log.Logger;
import com.webank.common.thread.ThreadOperate;
import com.webank.facelight.R;
import com.webank.facelight.config.FaceConfig;
import com.webank.facelight.listener.FaceDetectCallback;
import com.webank.facelight.ui.UiStepController;
import com.webank.facelight.ui.UiStepController.UiStep;
import com.webank.facelight.ui.fragment.FragmentCallback;
import com.webank.record.util.FrameRotator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 逐帧人脸检测: 帧按相机的旋转标记转正后交给人脸跟踪, 人脸须在框内, 大小与角度在配置的范围内, 五官可见.
 * 预览后进入找脸; 连续两帧合格进入活体准备(期间收集最佳照片); 找脸超时、活体中丢脸(超过风控次数)各转到对应步骤.
 * 步骤切换在主线程.
 */
public class FrameDetector {

    private static final String TAG = "FrameDetector";
    /**
     * Used after each lost-face event: once the SDK's control count goes above 3, e.g. on the
     * increment to 4, the step becomes RISKLIMIT.
     */
    private static final int RISK_LIMIT = 3;

    private final Context context;
    private final FaceDetectCallback detectCallback;
    private UiStepController stepController;
    private volatile FragmentCallback fragmentCallback;
    private volatile boolean released;
    private int previewWidth;
    private long findStart;
    private int goodFrames;
    private int lostFrames;
    private int lastTip;
    private volatile boolean collecting;
    private byte[] bestFrame;
    private int bestWidth;
    private int bestHeight;
    private boolean bestMirror;
    private float bestArea;

    public FrameDetector(Context context, FaceDetectCallback detectCallback) {
        this.context = context;
        this.detectCallback = detectCallback;
    }

    public void setStepController(UiStepController stepController) {
        this.stepController = stepController;
    }

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void start() {
        released = false;
    }

    public void release(boolean stop) {
        // release(false) also clears released, so it acts like start while still stopping
        // collection.
        released = stop;
        collecting = false;
    }

    public void detect(byte[] nv21, int width, int height) {
        if (released || stepController == null) {
            return;
        }
        UiStep step = stepController.getCurrentStep();
        // A frame in PREVIEW only starts the find timer, resets the good-frame count and asks for
        // FINDFACE; the frame itself isn't checked.
        if (step == UiStep.PREVIEW) {
            findStart = System.currentTimeMillis();
            goodFrames = 0;
            go(step, UiStep.FINDFACE);
            return;
        }
        if (step != UiStep.FINDFACE && step != UiStep.LIVEPREPARE && step != UiStep.FACELIVE) {
            return;
        }
        int tag = FaceConfig.getInstance().getRotateTag();
        byte[] upright = nv21;
        int w = width;
        int h = height;
        // Tag 7 turns the frame with the local 270-degree routine, tags 5 and 6 with FrameRotator,
        // and tag 1 leaves it as it is.
        if (tag == 7) {
            upright = FaceDataUtils.rotateDegree270(nv21, width, height);
        } else if (tag == 5 || tag == 6) {
            upright = FrameRotator.rotate(nv21, width, height);
        }
        // Any quarter turn swaps the sides, e.g. tag 6 on a 640x480 frame gives w=480, h=640.
        if (tag != 1) {
            w = height;
            h = width;
        }
        // Tags 5 and 7 are the mirrored front-camera cases; this flag later flips the face box in
        // check and the saved picture.
        boolean mirror = tag == 5 || tag == 7;
        YoutuFaceTracker.FaceStatus face = YoutuFaceTracker.track(upright, w, h);
        FaceVerifySdk sdk = FaceVerifySdk.getInstance();
        // In FACELIVE only presence matters: three faceless frames in a row count one control
        // event and restart the timer, and any found face resets the run. No scoring or tip
        // happens here.
        if (step == UiStep.FACELIVE) {
            if (face != null) {
                lostFrames = 0;
            } else if (++lostFrames >= 3) {
                lostFrames = 0;
                findStart = System.currentTimeMillis();
                sdk.incrementControlCount();
                if (sdk.getControlCount() > RISK_LIMIT) {
                    go(step, UiStep.RISKLIMIT);
                } else {
                    detectCallback.onNoFaceInFaceLive();
                }
            }
            return;
        }
        int tip = check(face, w, h, mirror, sdk);
        if (step == UiStep.FINDFACE) {
            // Timeout is tested first and reads the SDK setting on every frame, so an over-time
            // frame goes to OUTOFTIME even with a good face.
            if (System.currentTimeMillis() - findStart > Long.parseLong(sdk.getOutOfTime())) {
                go(step, UiStep.OUTOFTIME);
            } else if (tip == 0 && ++goodFrames >= 2) {
                go(step, UiStep.LIVEPREPARE);
            } else if (tip != 0) {
                goodFrames = 0;
            }
        } else if (tip != 0) {
            goodFrames = 0;
            findStart = System.currentTimeMillis();
            go(step, UiStep.FINDFACE);
        } else if (collecting) {
            // Keeps the frame with the largest face box so far; because of >=, a tie replaces the
            // earlier frame. The array is stored by reference.
            float area = face.face.width() * face.face.height();
            synchronized (this) {
                if (area >= bestArea) {
                    bestArea = area;
                    bestFrame = upright;
                    bestWidth = w;
                    bestHeight = h;
                    bestMirror = mirror;
                }
            }
        }
        // Reached only in FINDFACE and LIVEPREPARE, since FACELIVE returned above.
        showState(tip);
    }

    /**
     * 0 when the face is good, else the tip to show.
     */
    private int check(YoutuFaceTracker.FaceStatus face, int width, int height, boolean mirror, FaceVerifySdk sdk) {
        if (face == null) {
            return R.string.wbcf_no_face;
        }
        // Read once into a local so the later calls use the same callback even if it is reset
        // meanwhile.
        FragmentCallback callback = fragmentCallback;
        RectF border = callback == null ? null : callback.getBorderRect();
        // Until a border is known, any detected face passes.
        if (border == null || border.isEmpty()) {
            return 0;
        }
        // Mirrored boxes are flipped across the frame width: left 100, right 300 in a 480-wide
        // frame become left 180, right 380.
        Rect rect = mirror ? new Rect(width - face.face.right, face.face.top, width - face.face.left, face.face.bottom) : face.face;
        RectF onScreen = callback.toRectF(rect);
        // Only the face centre must lie inside the border, not the whole box.
        if (!border.contains(onScreen.centerX(), onScreen.centerY())) {
            return R.string.wbcf_out_box;
        }
        // Share of the border taken by the face, e.g. a 300x300 face in a 600x600 border gives
        // 0.25, then compared to the SDK minimum and maximum.
        float ratio = onScreen.width() * onScreen.height() / (border.width() * border.height());
        if (ratio < Float.parseFloat(sdk.getFaceAreaMin())) {
            return R.string.wbcf_light_closer;
        }
        if (ratio > Float.parseFloat(sdk.getFaceAreaMax())) {
            return R.string.wbcf_light_farther;
        }
        // Yaw, pitch, roll and landmark visibility must each be within the SDK limits, else the
        // tip asks for a straight face.
        if (face.yaw < Float.parseFloat(sdk.getFaceYawMin()) || face.yaw > Float.parseFloat(sdk.getFaceYawMax())
                || face.pitch < Float.parseFloat(sdk.getFacePitchMin()) || face.pitch > Float.parseFloat(sdk.getFacePitchMax())
                || face.roll < Float.parseFloat(sdk.getFaceRollMin()) || face.roll > Float.parseFloat(sdk.getFaceRollMax())
                || face.pointsVis < Float.parseFloat(sdk.getPointsVis())) {
            return R.string.wbcf_face_straight;
        }
        return 0;
    }

    private void showState(int tip) {
        FragmentCallback callback = fragmentCallback;
        // Repeat tips are skipped so the UI changes only on a change; lastTip starts at 0, so a
        // first good frame draws nothing.
        if (callback == null || tip == lastTip) {
            return;
        }
        lastTip = tip;
        // A good state shows no text but sets the blue border; any tip sets the initial border
        // color.
        if (tip != 0) {
            callback.showTip(tip);
        }
        callback.setBorderState(context.getResources().getColor(tip == 0 ? R.color.wbcf_sdk_base_blue : R.color.wbcf_initial_border));
    }

    private void go(final UiStep from, final UiStep to) {
        ThreadOperate.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread: if the step moved on or the detector was released,
                // the change is dropped, so a late post can't undo a newer step.
                if (!released && stepController.getCurrentStep() == from) {
                    Logger.d(TAG, from + " -> " + to);
                    stepController.setCurrentStep(to);
                }
            }
        });
    }

    public synchronized void startCollectBestPic() {
        bestFrame = null;
        // A zero area lets the first good frame after this win.
        bestArea = 0;
        collecting = true;
    }

    public synchronized void stopCollectBestPic(boolean keep) {
        collecting = false;
        if (keep && bestFrame != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The stored NV21 frame goes through JPEG at quality 90 and is decoded to a Bitmap.
            new YuvImage(bestFrame, ImageFormat.NV21, bestWidth, bestHeight, null)
                    .compressToJpeg(new Rect(0, 0, bestWidth, bestHeight), 90, jpeg);
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            if (bitmap != null && bestMirror) {
                Matrix matrix = new Matrix();
                // A -1 x-scale flips mirrored frames horizontally before saving.
                matrix.postScale(-1, 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            setBestImage(bitmap);
        }
        // The frame is dropped whether or not it was kept.
        bestFrame = null;
    }

    /**
     * Saves the picture as the best picture to upload.
     */
    public void setBestImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // A fixed name in app-private storage, so each save overwrites the previous best picture.
        File file = new File(context.getFilesDir(), "wbcf_best_pic.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // The path is recorded only after the write and close succeed; on IOException the SDK
            // keeps its previous path.
            FaceVerifySdk.getInstance().setBestPicPath(file.getAbsolutePath());
        } catch (IOException e) {
            Logger.e(TAG, "save best picture failed: " + e);
        }
    }
}
