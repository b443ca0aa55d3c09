/*
 * Extends LinearLayout, whereas the library's SlidingTabLayout is a HorizontalScrollView, so here
 * every tab takes an equal share of the width and the row never scrolls. Its colours are fixed
 * rather than read from the library's tl_ XML attributes, which the constructor hands to the
 * superclass but never reads itself.
 */
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

/**
 * Stand-in for FlycoTabLayout's SlidingTabLayout (com.flyco.tablayout:FlycoTabLayout_Lib, not on Maven
 * Central): one tab per page title of the ViewPager, the current one coloured and underlined; a tap
 * selects the page and tells the listener, a page change selects the tab.
 */
public class SlidingTabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {
    /**
     * setTextBold: none, the selected tab, every tab.
     */
    public static final int TEXT_BOLD_NONE = 0, TEXT_BOLD_WHEN_SELECT = 1, TEXT_BOLD_BOTH = 2;
    private static final int SELECTED = Color.parseColor("#1E73FF"), UNSELECTED = Color.parseColor("#666666");

    private final Paint indicator = new Paint();
    private ViewPager viewPager;
    private OnTabSelectListener listener;
    private int currentTab;
    private int textBold;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicator.setColor(SELECTED);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        removeAllViews();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(viewPager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean reselect = position == currentTab;
                    setCurrentTab(position);
                    if (listener != null) {
                        if (reselect) {
                            listener.onTabReselect(position);
                        } else {
                            listener.onTabSelect(position);
                        }
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        currentTab = viewPager.getCurrentItem();
        updateTabs();
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        if (viewPager != null && viewPager.getCurrentItem() != currentTab) {
            viewPager.setCurrentItem(currentTab);
        }
        updateTabs();
    }

    public void setTextBold(int textBold) {
        this.textBold = textBold;
        updateTabs();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == currentTab;
            tab.setTextColor(selected ? SELECTED : UNSELECTED);
            boolean bold = textBold == TEXT_BOLD_BOTH || textBold == TEXT_BOLD_WHEN_SELECT && selected;
            tab.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(currentTab);
        if (tab != null) {
            float height = getResources().getDisplayMetrics().density * 3;
            float inset = tab.getWidth() / 3f;
            canvas.drawRect(tab.getLeft() + inset, getHeight() - height, tab.getRight() - inset, getHeight(), indicator);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentTab = position;
        updateTabs();
    }

    /**
     * Left empty, so the underline jumps only when a page is selected; the library's indicator
     * slides along with the swipe offset.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
