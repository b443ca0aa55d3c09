/*
 * One static flag, shared across the process, that tells whether the back camera is in use; it
 * starts as true.
 */
package cn.valvofen.lib.photo.easyphotos.utils;

/**
 * 当前使用的摄像头 (CameraHelper.switchCamera 维护)
 */
public class CameraState {
    public static boolean isBackCamera = true;
}
