package com.zhpan.bannerview.holder;

/**
 * Stand-in for BannerViewPager 2.x's HolderCreator (see BannerViewPager).
 */
public interface HolderCreator<VH extends ViewHolder> {
    VH createViewHolder();
}
