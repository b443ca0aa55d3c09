package cn.valvofen.lib.photo.easyphotos;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.valvofen.lib.photo.easyphotos.config.PhotoConfig;
import cn.valvofen.lib.photo.easyphotos.engine.ImageEngine;
import cn.valvofen.lib.photo.easyphotos.ui.EasyPhotosActivity;

/**
 * 相册入口: createAlbum(...) 配置, AlbumBuilder.start(requestCode) 打开相册. The result reaches the
 * caller's onActivityResult with the extras below.
 */
public class EasyPhotos {
    /** ArrayList&lt;Photo&gt; 选中的图片和视频 */
    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";
    /** ArrayList&lt;String&gt; 选中的文件路径 */
    public static final String RESULT_PATHS = "keyOfEasyPhotosResultPaths";
    /** boolean 是否选了原图 */
    public static final String RESULT_SELECTED_ORIGINAL = "keyOfEasyPhotosResultSelectedOriginal";

    /**
     * 创建相册
     *
     * @param activity    接收结果的 Activity
     * @param showCamera  是否显示拍照入口
     * @param imageEngine 图片加载引擎
     */
    public static AlbumBuilder createAlbum(FragmentActivity activity, boolean showCamera, ImageEngine imageEngine) {
        PhotoConfig.imageEngine = imageEngine;
        PhotoConfig.showCamera = showCamera;
        // Each album starts from the defaults, so an earlier album's limits do not carry over.
        PhotoConfig.showVideo = false;
        PhotoConfig.showGif = false;
        PhotoConfig.count = 1;
        PhotoConfig.videoCount = 0;
        return new AlbumBuilder(activity);
    }

    /**
     * 相册配置
     */
    public static class AlbumBuilder {
        private final FragmentActivity activity;

        AlbumBuilder(FragmentActivity activity) {
            this.activity = activity;
        }

        public AlbumBuilder setFileProviderAuthority(String authority) {
            PhotoConfig.fileProviderAuthority = authority;
            return this;
        }

        /** 是否可选视频 */
        public AlbumBuilder setVideo(boolean showVideo) {
            PhotoConfig.showVideo = showVideo;
            return this;
        }

        /** 最多可选视频数 */
        public AlbumBuilder setVideoCount(int videoCount) {
            PhotoConfig.videoCount = videoCount;
            return this;
        }

        /** 是否可选动图 */
        public AlbumBuilder setGif(boolean showGif) {
            PhotoConfig.showGif = showGif;
            return this;
        }

        /** 最多可选图片数 */
        public AlbumBuilder setCount(int count) {
            PhotoConfig.count = count;
            return this;
        }

        /** 打开相册 */
        public void start(int requestCode) {
            activity.startActivityForResult(new Intent(activity, EasyPhotosActivity.class), requestCode);
        }
    }
}
