package com.tencent.youtuface;

import android.graphics.Bitmap;

/**
 * Stand-in for Tencent YouTu's face reflection engine (libYTFaceReflect, not served): it keeps the
 * exposure values the screen sets and the best image the preview thread found.
 */
public class YoutuFaceReflect {

    public static final int TIME_REGULATION_LOOSE = 0;
    private static final YoutuFaceReflect INSTANCE = new YoutuFaceReflect();

    private int isoBackup;
    private Timeval isoChangeTime;
    private boolean delayCalc;
    private int regulation;
    private volatile Bitmap bestImage;

    public static YoutuFaceReflect getInstance() {
        return INSTANCE;
    }

    public void FRInit(boolean reset) {
        if (reset) {
            bestImage = null;
            delayCalc = false;
            isoChangeTime = null;
        }
    }

    public void FRSetISObackup(int iso) {
        isoBackup = iso;
    }

    public float FRGetISObackup() {
        return isoBackup;
    }

    public void FRSetISOchangeTime(Timeval time) {
        isoChangeTime = time;
    }

    public void FRSetDoingDelayCalc(boolean calc) {
        delayCalc = calc;
    }

    public void FRSetTimeRegulationStrength(int strength) {
        regulation = strength;
    }

    public Bitmap FRGetBestImg() {
        return bestImage;
    }

    public void setBestImage(Bitmap image) {
        bestImage = image;
    }
}
