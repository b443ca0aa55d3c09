/*
 * Renders its text in synthetic bold: every constructor first lets TextView apply its attributes,
 * then turns on fake bold on the view's own paint, so views built from XML and from code look the
 * same.
 */
package cn.talrolor.lib.widget.textview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BlodTextview extends TextView {

    public BlodTextview(Context context) {
        super(context);
        applyBoldStyle(context);
    }

    public BlodTextview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyBoldStyle(context);
    }

    public BlodTextview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBoldStyle(context);
    }


    private void applyBoldStyle(Context context) {
        TextPaint tp = this.getPaint();
        // Fake bold thickens the glyph strokes on the paint itself and leaves whatever typeface
        // was set unchanged.
        tp.setFakeBoldText(true);//设置为粗体
    }

}
