/*
 * Gives the photo picker's ImageEngine its image loading through Glide, from one lazily created
 * shared instance. Still images and GIFs fade in, plain bitmaps load without a transition, and one
 * method fetches a bitmap synchronously at a requested size.
 */
package cn.valvofen.lib.photo.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.valvofen.lib.photo.easyphotos.engine.ImageEngine;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class GlideImageLoader implements ImageEngine {
    /** 单例对象 */
    private static GlideImageLoader instance;

    private GlideImageLoader() {

    }

    /**
     * 单例对象实例
     */
    public static GlideImageLoader getInstance() {
        // Checks again inside the lock, so two threads that both saw null at first do not each
        // build a loader.
        if (null == instance) {
            synchronized (GlideImageLoader.class) {
                if (null == instance) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {


        Glide.with(context)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    @Override
    public void loadBitmap(Context context, String url, ImageView imageView) {
        // asBitmap decodes a single still bitmap, so an animated GIF shows only one frame here,
        // and there is no cross-fade.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(imageView);
    }

    @Override
    public void loadGif(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .asGif()
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    @Override
    public Bitmap loadBitmapSync(Context context, String url, int width, int height) throws Exception {
        // submit(width, height).get() blocks until the image is decoded at that size and rethrows
        // load failures. Call it off the main thread.
        return Glide.with(context)
                .asBitmap()
                .load(url)
                .submit(width, height)
                .get();
    }
}
