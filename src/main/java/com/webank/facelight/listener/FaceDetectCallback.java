/*
 * One-method callback, with no arguments and no result.
 */
package com.webank.facelight.listener;

/**
 * 检测在活体阶段丢失人脸时回调.
 */
public interface FaceDetectCallback {
    void onNoFaceInFaceLive();
}
