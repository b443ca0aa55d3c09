/*
 * Loads bitmaps from file paths and shrinks large images. getImageSize reads only the image
 * bounds, and compress uses them to choose a power-of-two sample size so the decoded long side is
 * at most 1280 pixels. compress then writes the result as JPEG at quality 80 into the cache
 * directory.
 */
package cn.talrolor.lib.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 图片读取与压缩.
 */
public class BitmapLoader {

    /**
     * 压缩后长边不超过的像素数.
     */
    private static final int MAX_SIDE = 1280;

    public static Bitmap load(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * @return {宽, 高}
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixels are allocated; an unreadable file leaves the
        // sizes at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * 按长边缩小并以 JPEG 存入缓存目录.
     *
     * @return 压缩后的文件, 失败时为 null
     */
    public static File compress(Context context, File src) {
        int[] size = getImageSize(src.getAbsolutePath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // For example 4000x3000: 4000 > 1280, 2000 > 1280, 1000 fits, so the sample size is 4 and
        // the image decodes at 1000x750.
        while (Math.max(size[0], size[1]) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        // Named after the source, so compressing the same file again overwrites the earlier
        // output.
        File dst = new File(context.getCacheDir(), "compress_" + src.getName() + ".jpg");
        try (OutputStream out = new FileOutputStream(dst)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out) ? dst : null;
        } catch (Exception e) {
            return null;
        } finally {
            // Recycled on both success and failure, so the decoded bitmap cannot be used after
            // this.
            bitmap.recycle();
        }
    }
}
