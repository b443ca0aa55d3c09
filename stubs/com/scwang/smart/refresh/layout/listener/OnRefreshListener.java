package com.scwang.smart.refresh.layout.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Stand-in for SmartRefreshLayout 2.x's OnRefreshListener (see RefreshLayout).
 */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
