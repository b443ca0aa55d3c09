package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for Umeng share's image (Umeng is not served).
 */
public class UMImage {
    public UMImage(Context context, int resId) {
    }
}
