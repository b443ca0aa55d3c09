/*
 * A ViewPager whose height follows one page and which takes over rightward horizontal drags.
 * Callers register page views by index with addPageView or selectPage and set the shown index with
 * setCurrentPosition. onMeasure then sizes the pager to exactly that page's natural height, or to
 * its tallest child if that page is not registered. setCurrentPosition copies the last measured
 * contentHeight into the layout params. scrollToY moves an enclosing ScrollView once layout has
 * settled.
 */
package cn.talrolor.lib.widget.viewpage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 高度随当前页变化，并拦截向右滑动事件的ViewPager
 */
public class INAToRightViewPager2 extends ViewPager {
    private static String TAG = "INAToRightViewPager";
    private int downX;
    private int downY;
    private int slop = 10;

    private int contentHeight = 0;

    /**
     * Keyed by page index, not by order in the map; putting a view at an existing index replaces
     * that page's view.
     */
    private HashMap<Integer,View> pageViews = new LinkedHashMap<Integer,View>();

    private int currentPosition;

    public INAToRightViewPager2(Context context) {
        super(context);
    }

    public INAToRightViewPager2(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size test counts entries, not indices: with views at indices 0 and 2, size is 2, so
        // position 2 fails the test and the child fallback is used.
        if(pageViews.size() > currentPosition && pageViews.get(currentPosition) != null){
            View v = pageViews.get(currentPosition);
            v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            contentHeight = v.getMeasuredHeight();
        }else{
            // contentHeight is not reset first, so in this branch the result is the larger of the
            // previous height and the tallest child.
            for(int i = 0 ; i < getChildCount() ; i++){
                View v = getChildAt(i);
                v.measure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int measuredHeight = v.getMeasuredHeight();
                if (measuredHeight > contentHeight) {
                    contentHeight = measuredHeight;
                }
            }
        }

        Log.d("当前高度", contentHeight + "::");

        // Passing EXACTLY makes the pager take that height whatever height the parent offered.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    private boolean canScroll = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                //拿到X坐标滑动值
                int deltaX = (int) ev.getRawX() - this.downX;
                //拿到Y坐标滑动值
                int deltaY = (int) ev.getRawY() - this.downY;
                //判定是水平滑动和是竖向滑动
                if (deltaX > Math.abs(deltaY)) {
                    Log.i(TAG, "--qydq->右边滑动了");
                    // Only a positive deltaX can exceed the absolute deltaY: down at x 100, then a
                    // move to x 130 with a y change of 10 gives 30 > 10, and the gesture is taken;
                    // the same drag leftward gives -30 and is left to ViewPager.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setCurrentPosition(int position){
        this.currentPosition = position;
        if(pageViews.size() > position){
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // The cast requires a LinearLayout parent; contentHeight here comes from the latest
            // measure pass, not necessarily from the new position's page.
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
            if(linearLayoutParams == null){
                linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,contentHeight);
            }else{
                linearLayoutParams.height = contentHeight;
            }

            setLayoutParams(linearLayoutParams);
        }
    }

    public void addPageView(View v,int index){
        pageViews.put(index,v);
    }

    /**
     * 登记第index页的视图并重新测量, 当前页是它时高度随之改变
     */
    public void selectPage(View v, int index) {
        addPageView(v, index);
        requestLayout();
    }

    /**
     * 外层ScrollView滚动到y, 在待完成的布局之后执行
     */
    public void scrollToY(final int y) {
        ViewParent parent = getParent();
        // Walks up through every ancestor; if there is no ScrollView above, nothing is scrolled.
        while (parent != null && !(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            final ScrollView scrollView = (ScrollView) parent;
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, y);
                }
            });
        }
    }
}
