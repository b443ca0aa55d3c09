package com.scwang.smart.refresh.layout.api;

/**
 * Stand-in for SmartRefreshLayout 2.x's RefreshLayout (the 2.x library is AndroidX-only, its 1.x
 * support build is not on Maven Central): the refresh layout as its listeners see it.
 */
public interface RefreshLayout {
    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishLoadMore(int delayed);

    boolean autoRefresh();
}
