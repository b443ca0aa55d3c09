/*
 * Supplies the ViewGroup that holds a video while it plays fullscreen.
 */
package cn.talrolor.lib.webview.component.video;

import android.view.ViewGroup;

/**
 * 全屏播放视频时放置视频视图的容器
 */
public interface VideoContainerFactory {

    ViewGroup createContainer();
}
