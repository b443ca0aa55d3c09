/*
 * Zoom choices; WebViewConfig starts at MEDIUM unless Builder.setZoomLevel changes it.
 */
package cn.talrolor.lib.webview.component.model;

/**
 * 默认缩放
 */
public enum ZoomLevel {
    CLOSE, MEDIUM, FAR
}
