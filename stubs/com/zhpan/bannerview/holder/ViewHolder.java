package com.zhpan.bannerview.holder;

import android.view.View;

/**
 * Stand-in for BannerViewPager 2.x's ViewHolder (see BannerViewPager): the page layout and its binding.
 */
public interface ViewHolder<T> {
    int getLayoutId();

    void onBind(View itemView, T data, int position, int size);
}
