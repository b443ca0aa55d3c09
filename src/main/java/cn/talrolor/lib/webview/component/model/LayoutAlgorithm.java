/*
 * Layout choices; WebViewConfig.getLayoutAlgorithm always returns NARROW_COLUMNS.
 */
package cn.talrolor.lib.webview.component.model;

/**
 * 排版方式
 */
public enum LayoutAlgorithm {
    NARROW_COLUMNS, NORMAL, SINGLE_COLUMN
}
