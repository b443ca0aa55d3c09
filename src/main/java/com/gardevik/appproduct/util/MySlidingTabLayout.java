/*
 * Subclass of SlidingTabLayout with no added behaviour. Its constructors allow creation in code
 * and from layout XML.
 */
package com.gardevik.appproduct.util;

import android.content.Context;
import android.util.AttributeSet;

import com.flyco.tablayout.SlidingTabLayout;

/**
 * 首页交易信息的页签(最新招标/最新中标)
 */
public class MySlidingTabLayout extends SlidingTabLayout {

    public MySlidingTabLayout(Context context) {
        super(context);
    }

    public MySlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
