/*
 * Auto-playing banner built on a ViewPager. setPages stores the data and builds a pager adapter;
 * with more than one page, it starts at position 1 and schedules playTask, which advances one
 * position every PLAY_DELAY ms. A page listener turns the padding positions into real ones by
 * jumping without animation once scrolling settles. Attaching the view restarts the timer and
 * detaching stops it.
 */
package cn.talrolor.lib.widget.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的图片. 多于一页时循环: 首尾各多一页(0为最后一张, size+1为第一张), 真实页位于1..size
 */
public class BannerWrapperView extends FrameLayout {
    /**
     * Milliseconds between automatic advances.
     */
    private static final int PLAY_DELAY = 3000;

    private final ViewPager viewPager;
    /**
     * Data in display order; in loop mode, pager positions 1..size show indices 0..size-1.
     */
    private final List<Object> pages = new ArrayList<>();
    private BannerAdapter adapter;
    private boolean playImageLoop;

    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // This can land on position size+1, after which the idle listener jumps back to 1.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            // The task reschedules itself, so it keeps running until stopPlay removes it.
            postDelayed(this, PLAY_DELAY);
        }
    };

    public BannerWrapperView(Context context) {
        this(context, null);
    }

    public BannerWrapperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // 停在多出的首尾页时, 无动画跳到对应的真实页
                if (state == ViewPager.SCROLL_STATE_IDLE && playImageLoop) {
                    int current = viewPager.getCurrentItem();
                    if (current == 0) {
                        // Position 0 shows the last item, whose real position is size; with 3
                        // items, 0 jumps to 3 and 4 jumps to 1.
                        viewPager.setCurrentItem(pages.size(), false);
                    } else if (current == pages.size() + 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }
        });
    }

    public void setPages(List<?> data, BannerAdapter bannerAdapter) {
        // Stops any running timer first, so a reset never leaves two chains of playTask posted.
        stopPlay();
        pages.clear();
        pages.addAll(data);
        adapter = bannerAdapter;
        // A single page or an empty list gets no padding pages and no auto play.
        playImageLoop = pages.size() > 1;
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return playImageLoop ? pages.size() + 2 : pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object instantiateItem(ViewGroup container, int position) {
                // With 3 items: position 0 gives (0-1+3)%3=2, the last item; positions 1..3 give
                // 0..2; position 4 gives (4-1+3)%3=0, the first item.
                int real = playImageLoop ? (position - 1 + pages.size()) % pages.size() : position;
                // A new holder is created for every instantiated page; holders are not reused.
                BannerAdapter.ViewHolder holder = adapter.createHolder(container);
                View view = holder.createView(getContext());
                holder.bind(getContext(), pages.get(real), real);
                // The view itself is returned as the page key, which isViewFromObject compares by
                // identity.
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        if (playImageLoop) {
            // Jumps without animation, so the first item is shown directly instead of the padding
            // copy of the last one.
            viewPager.setCurrentItem(1, false);
            postDelayed(playTask, PLAY_DELAY);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public boolean getPlayImageLoop() {
        return playImageLoop;
    }

    public void stopPlay() {
        removeCallbacks(playTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only when looping; stopPlay runs first so a chain already posted by setPages is
        // not doubled.
        if (playImageLoop) {
            stopPlay();
            postDelayed(playTask, PLAY_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes any pending tick so the task does not keep running while the view is detached.
        stopPlay();
        super.onDetachedFromWindow();
    }
}
