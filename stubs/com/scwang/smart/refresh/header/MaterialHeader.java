package com.scwang.smart.refresh.header;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ProgressBar;

import com.scwang.smart.refresh.layout.api.RefreshHeader;

/**
 * Stand-in for SmartRefreshLayout 2.x's MaterialHeader (see RefreshLayout): a progress spinner in the
 * scheme colour on the progress background colour.
 */
public class MaterialHeader extends ProgressBar implements RefreshHeader {

    public MaterialHeader(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public MaterialHeader setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            getIndeterminateDrawable().setTint(colors[0]);
        }
        return this;
    }

    public MaterialHeader setProgressBackgroundColorSchemeColor(int color) {
        setBackground(new ColorDrawable(color));
        return this;
    }

    @Override
    public View getView() {
        return this;
    }
}
