/*
 * Failure screen built in code: an image above a hint text, stacked vertically and centered.
 * setText replaces the default hint, and setClickListener puts the listener on the whole view, so
 * a tap anywhere triggers it.
 */
package cn.talrolor.lib.widget.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talrolor.lib.widget.R;

/**
 * 加载失败页: 图片和提示文字, 点击整个页面重试
 */
public class ErrorView extends LinearLayout {
    private final TextView textView;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(getResources().getColor(R.color.lib_util_card));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.lib_widget_error);
        addView(imageView);
        textView = new TextView(context);
        textView.setText(R.string.lib_widget_error);
        textView.setTextColor(getResources().getColor(R.color.lib_util_text_light));
        // Sized in sp, so the text follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        // The 8 dp top gap is converted to pixels and truncated to int; for example, density 3
        // gives 24 px.
        textView.setPadding(0, (int) (8 * getResources().getDisplayMetrics().density), 0, 0);
        addView(textView);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
