/*
 * create() copies the list, then sets a ViewPager adapter that gets a fresh holder from the
 * HolderCreator for each page, inflates the holder's layout and binds that item. It then adds one
 * indicator dot per item, and the page-change listener recolours and resizes the dots. The play
 * runnable posts itself again after each interval.
 */
package com.zhpan.bannerview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zhpan.bannerview.holder.HolderCreator;
import com.zhpan.bannerview.holder.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BannerViewPager 2.x (com.zhpan.library:bannerview, support-library builds not on Maven
 * Central): a ViewPager whose pages the holder inflates and binds, with a row of indicator dots; plays
 * through the pages at the interval when auto play is on. Settings of the library's other looks
 * (corners, indicator style and slide mode, page style) are kept but drawn plainly.
 */
public class BannerViewPager<T, VH extends ViewHolder> extends RelativeLayout {
    /**
     * setIndicatorGravity: centre, start, end.
     */
    public static final int CENTER = 0, START = 2, END = 4;

    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    private final ViewPager viewPager;
    private final LinearLayout indicator;
    private final List<T> data = new ArrayList<>();
    private HolderCreator<VH> holderCreator;
    private OnPageClickListener pageClickListener;
    private boolean canLoop = true, autoPlay = true;
    private int interval = 3000;
    private int normalColor = 0x80FFFFFF, checkedColor = 0xFFFFFFFF;
    private int indicatorGap, indicatorHeight, normalWidth, checkedWidth;
    private final Runnable play = new Runnable() {
        @Override
        public void run() {
            if (data.size() > 1) {
                int next = viewPager.getCurrentItem() + 1;
                // With 3 pages on page 2, next is 3: looping jumps back to page 0, and without
                // looping the pager stays on page 2 while the timer keeps reposting. The library
                // instead scrolls on seamlessly through an enlarged page count.
                viewPager.setCurrentItem(next < data.size() ? next : canLoop ? 0 : next - 1);
                postDelayed(this, interval);
            }
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        indicatorGap = (int) (4 * density);
        indicatorHeight = normalWidth = checkedWidth = (int) (5 * density);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(indicator, params);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public BannerViewPager<T, VH> setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        return this;
    }

    public BannerViewPager<T, VH> setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public BannerViewPager<T, VH> setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public BannerViewPager<T, VH> showIndicator(boolean show) {
        return setIndicatorVisibility(show ? VISIBLE : GONE);
    }

    public BannerViewPager<T, VH> setIndicatorVisibility(int visibility) {
        indicator.setVisibility(visibility);
        return this;
    }

    /**
     * This stub ignores the radius, unlike the library, which clips the pages to rounded corners.
     */
    public BannerViewPager<T, VH> setRoundCorner(int radius) {
        return this;
    }

    /**
     * This stub ignores the duration, unlike the library, which applies it to the pager's
     * page-switch scroll.
     */
    public BannerViewPager<T, VH> setScrollDuration(int duration) {
        return this;
    }

    /**
     * This stub ignores the style, unlike the library, which redraws its indicator in the chosen
     * style.
     */
    public BannerViewPager<T, VH> setIndicatorStyle(int style) {
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorSlideMode(int mode) {
        return this;
    }

    public BannerViewPager<T, VH> setPageStyle(int style) {
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorColor(int normalColor, int checkedColor) {
        this.normalColor = normalColor;
        this.checkedColor = checkedColor;
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorGravity(int gravity) {
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        params.removeRule(CENTER_HORIZONTAL);
        params.addRule(gravity == START ? ALIGN_PARENT_START : gravity == END ? ALIGN_PARENT_END : CENTER_HORIZONTAL);
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorGap(int gap) {
        indicatorGap = gap;
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorHeight(int height) {
        indicatorHeight = height;
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorWidth(int normalWidth, int checkedWidth) {
        this.normalWidth = normalWidth;
        this.checkedWidth = checkedWidth;
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorMargin(int left, int top, int right, int bottom) {
        ((LayoutParams) indicator.getLayoutParams()).setMargins(left, top, right, bottom);
        return this;
    }

    public BannerViewPager<T, VH> setPageMargin(int margin) {
        viewPager.setPageMargin(margin);
        return this;
    }

    public BannerViewPager<T, VH> setHolderCreator(HolderCreator<VH> holderCreator) {
        this.holderCreator = holderCreator;
        return this;
    }

    public BannerViewPager<T, VH> setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
        return this;
    }

    public BannerViewPager<T, VH> setOnPageClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
        return this;
    }

    /**
     * Shows the pages for the data; starts playing when auto play is on.
     */
    @SuppressWarnings("unchecked")
    public void create(List<T> list) {
        data.clear();
        data.addAll(list);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                VH holder = holderCreator.createViewHolder();
                View page = LayoutInflater.from(getContext()).inflate(holder.getLayoutId(), container, false);
                holder.onBind(page, data.get(position), position, data.size());
                page.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageClickListener != null) {
                            pageClickListener.onPageClick(position);
                        }
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        indicator.removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            indicator.addView(new View(getContext()));
        }
        updateIndicator();
        removeCallbacks(play);
        if (autoPlay) {
            postDelayed(play, interval);
        }
    }

    private void updateIndicator() {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            boolean checked = i == viewPager.getCurrentItem();
            GradientDrawable dot = new GradientDrawable();
            dot.setCornerRadius(indicatorHeight / 2f);
            dot.setColor(checked ? checkedColor : normalColor);
            View view = indicator.getChildAt(i);
            view.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(checked ? checkedWidth : normalWidth, indicatorHeight);
            params.setMargins(i == 0 ? 0 : indicatorGap, 0, 0, 0);
            view.setLayoutParams(params);
        }
    }
}
