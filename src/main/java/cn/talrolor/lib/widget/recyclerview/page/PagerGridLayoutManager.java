/*
 * Lays items out in pages of rows x columns equal cells, with pages placed side by side
 * (HORIZONTAL) or stacked (VERTICAL) and PagerSettings spacing between them. The only position
 * state is offset, in pixels along the paging axis. scrollBy clamps and moves it, scrollToPosition
 * sets it to a page start, and onLayoutChildren re-clamps it. Each path ends in fill, which places
 * just the cells that overlap the view and reports a new current page to the listener.
 * computeScrollVectorForPosition gives smooth scrollers the direction to a target's page.
 */
package cn.talrolor.lib.widget.recyclerview.page;

import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 分页网格: 每页rows行columns列, 按页横向(HORIZONTAL)或纵向(VERTICAL)排列, 页间距见PagerSettings
 */
public class PagerGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    public interface PageChangeListener {
        void onPageSelected(int pageIndex);

        void onPageChanged(int pageIndex);
    }

    private final int rows;
    private final int columns;
    private final int orientation;
    /**
     * Pixels scrolled along the paging axis; 0 is the start of the first page, and the value is
     * kept within 0..maxOffset().
     */
    private int offset;
    /**
     * Starts at -1 so the first fill always reports a page, even page 0.
     */
    private int pageIndex = -1;
    /**
     * Read only by canScrollHorizontally and canScrollVertically.
     */
    private boolean canScroll = true;
    private PageChangeListener pageListener;

    public PagerGridLayoutManager(int rows, int columns, int orientation) {
        this.rows = rows;
        this.columns = columns;
        this.orientation = orientation;
    }

    public void setPageListener(PageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * false时不能手动滑动
     */
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int pageHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int pageStride() {
        // One page's content size plus spacing; the cast drops the fraction, so width 300, no
        // padding and spacing 12.5 give 312.
        return (orientation == HORIZONTAL ? pageWidth() : pageHeight()) + (int) PagerSettings.getPageSpacing();
    }

    private int maxOffset() {
        // Ceiling division: 10 items at 2x3 make (10+5)/6 = 2 pages, so maxOffset is one stride.
        // Zero items give -stride, which max turns into 0.
        int pages = (getItemCount() + rows * columns - 1) / (rows * columns);
        return Math.max(0, (pages - 1) * pageStride());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no items or no content area there is nothing to place, so every attached view is
        // recycled.
        if (getItemCount() == 0 || pageWidth() <= 0 || pageHeight() <= 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        // Re-clamps because the item count or size may have shrunk since the offset was last set.
        offset = Math.min(offset, maxOffset());
        fill(recycler);
    }

    /**
     * 只摆放与可见区域相交的项
     */
    private void fill(RecyclerView.Recycler recycler) {
        // Scraps every view first; fill re-requests the ones still visible, and any left in scrap
        // are recycled after the loop.
        detachAndScrapAttachedViews(recycler);
        // Integer division, so leftover pixels stay empty at the right or bottom; 301 / 3 gives
        // cells 100 wide.
        int itemWidth = pageWidth() / columns;
        int itemHeight = pageHeight() / rows;
        int dx = orientation == HORIZONTAL ? offset : 0;
        int dy = orientation == HORIZONTAL ? 0 : offset;
        // The test area is the whole view, padding included, so cells that reach into the padding
        // are still laid out.
        Rect visible = new Rect(0, 0, getWidth(), getHeight());
        Rect item = new Rect();
        // Works out the rectangle of every item, visible or not, so each pass costs time in
        // proportion to the item count.
        for (int i = 0; i < getItemCount(); i++) {
            int page = i / (rows * columns);
            int inPage = i % (rows * columns);
            // The column is inPage % columns and the row is inPage / columns; at 2x3, item 7 is
            // page 1, inPage 1, column 1, row 0.
            int left = getPaddingLeft() + inPage % columns * itemWidth - dx;
            int top = getPaddingTop() + inPage / columns * itemHeight - dy;
            if (orientation == HORIZONTAL) {
                left += page * pageStride();
            } else {
                top += page * pageStride();
            }
            item.set(left, top, left + itemWidth, top + itemHeight);
            // Rect.intersects needs real overlap, so a cell that only touches the view's edge is
            // skipped.
            if (!Rect.intersects(visible, item)) {
                continue;
            }
            View child = recycler.getViewForPosition(i);
            addView(child);
            child.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY));
            layoutDecorated(child, item.left, item.top, item.right, item.bottom);
        }
        // Iterates over a copy, because recycleView takes each holder out of the scrap list.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
        // Rounds to the nearest page at half a stride: with stride 312 an offset of 155 gives page
        // 0 and 156 gives page 1.
        int page = (offset + pageStride() / 2) / pageStride();
        if (page != pageIndex) {
            pageIndex = page;
            if (pageListener != null) {
                pageListener.onPageSelected(page);
                // Both callbacks fire together with the same index, and only when the rounded page
                // differs from the last one.
                pageListener.onPageChanged(page);
            }
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return canScroll && orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return canScroll && orientation == VERTICAL;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        // Clamps to 0..maxOffset and returns the part actually used, so a shortfall tells
        // RecyclerView it hit an edge.
        int target = Math.max(0, Math.min(maxOffset(), offset + delta));
        int consumed = target - offset;
        offset = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        // Jumps to the start of the page that holds the position; the next layout applies it and
        // clamps it to maxOffset.
        offset = position / (rows * columns) * pageStride();
        requestLayout();
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // The sign of (target page start - offset): -1 or 1 along the paging axis, 0 when already
        // at that page's start.
        float direction = Math.signum(targetPosition / (rows * columns) * pageStride() - offset);
        return orientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }
}
