/*
 * Snaps a RecyclerView one page at a time like PagerSnapHelper, but the snap scroll after a fling
 * uses the fixed duration from PagerSettings instead of a time that depends on distance. The
 * RecyclerView kept at attach time supplies the Context for the scroller that createSnapScroller
 * builds.
 */
package cn.talrolor.lib.widget.recyclerview.page;

import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 整页对齐; 快速滑动后翻页的时长取PagerSettings.getScrollDuration()
 */
public class PageSnapHelper extends PagerSnapHelper {
    private RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // createSnapScroller reads this field for its Context, so attachToRecyclerView must run
        // before any fling snap.
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    protected LinearSmoothScroller createSnapScroller(final RecyclerView.LayoutManager layoutManager) {
        // With no ScrollVectorProvider the scroll direction cannot be found, so no snap scroller
        // is made.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int[] distances = calculateDistanceToFinalSnap(layoutManager, targetView);
                // The distance comes from the snap alignment, while the duration is the same for
                // any distance; mDecelerateInterpolator is inherited from LinearSmoothScroller.
                action.update(distances[0], distances[1], PagerSettings.getScrollDuration(), mDecelerateInterpolator);
            }
        };
    }
}
