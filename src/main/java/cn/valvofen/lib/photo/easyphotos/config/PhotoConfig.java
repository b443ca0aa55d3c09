package cn.valvofen.lib.photo.easyphotos.config;

import android.view.View;

import cn.valvofen.lib.photo.easyphotos.engine.ImageEngine;

import java.lang.ref.WeakReference;

/**
 * 相册配置: set by EasyPhotos.AlbumBuilder, read by the album.
 */
public class PhotoConfig {
    /** 图片加载引擎 */
    public static ImageEngine imageEngine;
    /** 相册打开时是否显示拍照入口 */
    public static boolean showCamera;
    /** 相册拍照用的 FileProvider authority */
    public static String fileProviderAuthority;
    /** 是否可选视频 */
    public static boolean showVideo;
    /** 是否可选动图 */
    public static boolean showGif;
    /** 最多可选图片数 */
    public static int count = 1;
    /** 最多可选视频数 */
    public static int videoCount;
    /** 相册列表中的广告视图, 未设置时列表没有广告 */
    public static WeakReference<View> albumItemsAdView;
    /** 广告是否已加载完成 */
    public static boolean albumItemsAdIsLoaded;

    public static boolean hasAlbumItemsAd() {
        return albumItemsAdView != null && albumItemsAdView.get() != null;
    }
}
