/*
 * Subclass of SmartRefreshLayout that adds no behaviour. Its two constructors allow creation in
 * code or inflation from layout XML.
 */
package com.gardevik.appproduct.model.view;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * 消息列表的刷新布局
 */
public class MySmartRefreshLayout extends SmartRefreshLayout {

    public MySmartRefreshLayout(Context context) {
        super(context);
    }

    public MySmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
