/*
 * A singleton holding flags and camera facts for the face screen, set before capture and read
 * during frame detection. getRotateTag turns the stored facing and mounting angle into a rotation
 * code. FrameDetector uses that code to choose how to turn each frame upright and whether to treat
 * it as mirrored.
 */
package com.webank.facelight.config;

/**
 * 刷脸页的运行配置: 视频上传(即是否录制)、720p 开关, 以及打开的相机, 由相机朝向与安装角度得出帧的旋转标记.
 */
public class FaceConfig {

    private static final FaceConfig INSTANCE = new FaceConfig();

    private boolean videoUpload;
    private boolean highPixel;
    private boolean faceLiveEnabled;
    private boolean borderAnimated;
    private boolean debugPreview;
    private int cameraType;
    private int cameraFacing;
    private int cameraOrientation;

    public static FaceConfig getInstance() {
        return INSTANCE;
    }

    public void useHighPixel() {
        highPixel = true;
    }

    public boolean isHighPixel() {
        return highPixel;
    }

    public void setVideoUpload(boolean videoUpload) {
        this.videoUpload = videoUpload;
    }

    /**
     * 上传视频时才录制.
     */
    public boolean isRecordVideo() {
        return videoUpload;
    }

    /**
     * 活体阶段抽帧送检测.
     */
    public boolean isFrameSampling() {
        // Returns true with no setting behind it.
        return true;
    }

    /**
     * 1 不转, 6 顺时针 90 度, 5 顺时针 90 度再镜像, 7 顺时针 270 度再镜像(前置相机常见的 270 度安装).
     */
    public int getRotateTag() {
        // Front camera: 90 gives 5, 270 gives 7, any other angle 1.
        if (cameraFacing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return cameraOrientation == 90 ? 5 : cameraOrientation == 270 ? 7 : 1;
        }
        // Back camera: only 90 gives 6; 0, 180 or 270 all give 1, so no rotation.
        return cameraOrientation == 90 ? 6 : 1;
    }

    public void setFaceLiveEnabled(boolean faceLiveEnabled) {
        this.faceLiveEnabled = faceLiveEnabled;
    }

    public boolean isBorderAnimated() {
        return borderAnimated;
    }

    public boolean isDebugPreview() {
        return debugPreview;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public void setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    public void setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }
}
