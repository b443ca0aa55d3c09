/*
 * Holds process-wide static settings shared by every pager list: PagerGridLayoutManager reads the
 * spacing each time it computes a page stride, and PageSnapHelper reads the duration for each
 * snap, so a change reaches every instance at its next layout or snap.
 */
package cn.talrolor.lib.widget.recyclerview.page;

/**
 * 分页列表的全局设置
 */
public class PagerSettings {
    /** 相邻两页的间距, 像素 */
    private static float pageSpacing;
    /** 翻一页的滚动时长, 毫秒 */
    private static int scrollDuration = 300;

    public static float getPageSpacing() {
        return pageSpacing;
    }

    public static void setPageSpacing(float pageSpacing) {
        PagerSettings.pageSpacing = pageSpacing;
    }

    public static int getScrollDuration() {
        return scrollDuration;
    }

    public static void setScrollDuration(int scrollDuration) {
        PagerSettings.scrollDuration = scrollDuration;
    }
}
