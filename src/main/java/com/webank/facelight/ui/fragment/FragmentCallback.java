/*
 * Adds to FaceStateCallback what a detection page needs from its host: mapping a frame Rect to a
 * screen RectF, the face border rectangle, and moving the prompt.
 */
package com.webank.facelight.ui.fragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.webank.facelight.listener.FaceStateCallback;

/**
 * 检测与刷脸页之间: 帧坐标到屏幕坐标, 人脸框的位置, 以及界面提示.
 */
public interface FragmentCallback extends FaceStateCallback {
    RectF toRectF(Rect rect);

    RectF getBorderRect();

    void setBorderRect(RectF rect);

    /**
     * 人脸框画好后调整提示文字的位置.
     */
    void adjustPromptLayout();
}
