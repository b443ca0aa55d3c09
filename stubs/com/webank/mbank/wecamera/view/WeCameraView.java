package com.webank.mbank.wecamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for WeBank's camera library (WeCamera): the preview view; it shows what the camera sees.
 */
public class WeCameraView extends ImageView {

    public WeCameraView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public WeCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
