package com.scwang.smart.refresh.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.api.RefreshFooter;

/**
 * Stand-in for SmartRefreshLayout 2.x's ClassicsFooter (see RefreshLayout): a "loading" line.
 */
public class ClassicsFooter extends TextView implements RefreshFooter {

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // This text never changes, unlike the library's footer, whose text follows the load state.
        setText("正在加载...");
    }

    @Override
    public View getView() {
        return this;
    }
}
