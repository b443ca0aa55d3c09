/*
 * Cheap blur made by scaling a bitmap down and back up.
 */
package com.webank.facelight.core;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 模糊: 缩小到 1/16 再放大回原尺寸.
 */
public class BlurUtils {

    public static Bitmap blur(Context context, Bitmap bitmap) {
        // Math.max keeps each side at least 1 pixel, e.g. a 10x40 image shrinks to 1x2 before it
        // is scaled back up with filtering.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16), Math.max(1, bitmap.getHeight() / 16), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
}
