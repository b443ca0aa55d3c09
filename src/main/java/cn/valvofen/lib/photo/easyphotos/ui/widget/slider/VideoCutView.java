/*
 * A plain View with only the two standard constructors, so it can be inflated from a layout; it
 * adds no drawing or behaviour.
 */
package cn.valvofen.lib.photo.easyphotos.ui.widget.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 视频裁剪滑块的位置 (预览页的布局中, 未显示; 代码只查找它).
 */
public class VideoCutView extends View {

    public VideoCutView(Context context) {
        super(context);
    }

    public VideoCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
