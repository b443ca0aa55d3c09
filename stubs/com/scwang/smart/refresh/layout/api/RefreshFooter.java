package com.scwang.smart.refresh.layout.api;

import android.view.View;

/**
 * Stand-in for SmartRefreshLayout 2.x's RefreshFooter (see RefreshLayout): the view shown while loading more.
 */
public interface RefreshFooter {
    View getView();
}
