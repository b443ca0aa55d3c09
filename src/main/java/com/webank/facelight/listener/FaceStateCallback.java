/*
 * Receives display updates from detection: tips as string resource ids, colors as int values, and
 * the light and percent readouts as ready-made text.
 */
package com.webank.facelight.listener;

/**
 * 检测结果在界面上的表现: 提示文字与颜色、人脸框颜色、光线提示.
 */
public interface FaceStateCallback {
    void showTip(int stringId);

    void setTipColor(int color);

    void setBorderState(int color);

    void setLightText(String text);

    void setPercentText(String text);
}
