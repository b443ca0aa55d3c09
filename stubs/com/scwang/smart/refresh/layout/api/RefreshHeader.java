package com.scwang.smart.refresh.layout.api;

import android.view.View;

/**
 * Stand-in for SmartRefreshLayout 2.x's RefreshHeader (see RefreshLayout): the view shown while refreshing.
 */
public interface RefreshHeader {
    View getView();
}
