/*
 * Static helpers that hand work to other apps through intents: installing an APK, queueing a
 * system download, taking a photo and picking an image. Files passed to other apps go through the
 * app's FileProvider as content URIs, with a read or write grant on the intent. Camera and album
 * launches share start, which reports false instead of launching when no app can handle the
 * intent. getPathFromUri turns a picked image URI back into a local file path.
 */
package cn.talrolor.lib.util.system;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;

import cn.talrolor.lib.util.file.FileNameUtils;
import cn.talrolor.lib.util.file.FileUtils;

/**
 * 安装包安装、系统下载, 以及相机/相册的调用.
 */
public class ApkInstaller {

    /**
     * 应用 FileProvider 的 authority(清单中声明).
     */
    private static String authority(Context context) {
        // The result must equal the authority declared for the FileProvider in the manifest, or
        // getUriForFile fails for every install and camera call.
        return context.getPackageName() + ".fileProvider";
    }

    public static void install(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, authority(context), apk),
                "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * 交给系统下载管理器下载到应用的下载目录.
     *
     * @param notify 下载中及完成时是否显示通知
     */
    public static void download(Context context, String url, boolean notify) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, FileNameUtils.fromUrl(url));
        request.setNotificationVisibility(notify ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                : DownloadManager.Request.VISIBILITY_HIDDEN);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * 拍照存入 file.
     *
     * @return 没有可用的相机应用时为 false
     */
    public static boolean openCamera(Activity activity, File file, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, authority(activity), file));
        // Write grant so the camera app can save the photo into the app's file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return start(activity, intent, requestCode);
    }

    /**
     * @return 没有可用的相册应用时为 false
     */
    public static boolean openAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return start(activity, intent, requestCode);
    }

    public static Uri getUriFromIntent(Context context, Intent data) {
        return data == null ? null : data.getData();
    }

    /**
     * 选中图片的文件路径; 媒体库没有路径时复制到缓存目录.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Three attempts in order: a file URI already holds the path; otherwise the media store
        // DATA column is queried; when that value is null or missing, or the query throws, the
        // content is copied to a cache file named picked_ plus the current millis, and null is
        // returned if that copy fails.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return FileUtils.writeBytes(FileUtils.readBytes(in), copy.getAbsolutePath()) ? copy.getAbsolutePath() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean start(Activity activity, Intent intent, int requestCode) {
        // No matching app: return false rather than let startActivityForResult throw
        // ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
