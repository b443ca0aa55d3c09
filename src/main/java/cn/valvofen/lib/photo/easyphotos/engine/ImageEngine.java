package cn.valvofen.lib.photo.easyphotos.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 相册的图片加载引擎 (GlideImageLoader).
 */
public interface ImageEngine {

    /** 加载图片 */
    void loadImage(Context context, String url, ImageView imageView);

    /** 以静态图加载 (动图只显示一帧) */
    void loadBitmap(Context context, String url, ImageView imageView);

    /** 加载动图 */
    void loadGif(Context context, String url, ImageView imageView);

    /** 同步加载为指定大小的 Bitmap, 不可在主线程调用 */
    Bitmap loadBitmapSync(Context context, String url, int width, int height) throws Exception;
}
