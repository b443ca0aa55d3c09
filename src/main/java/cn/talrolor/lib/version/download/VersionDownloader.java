/*
 * Downloads an APK with FileDownloader into the app's external downloads directory. download is
 * the ready-made path: it names the file after the URL and attaches NotificationListener, which
 * shows progress in a notification and starts the installer when the file is complete.
 * downloadWithListener lets the caller pick the file name and receive the download events itself.
 */
package cn.talrolor.lib.version.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.talrolor.lib.util.file.FileNameUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.ApkInstaller;
import cn.talrolor.lib.version.R;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

/**
 * 安装包下载(FileDownloader), 保存到应用的下载目录
 */
public class VersionDownloader {

    /**
     * 下载安装包, 通知栏显示进度, 完成后安装
     *
     * @param iconResId 通知图标
     * @param channel   通知渠道(标题)
     * @param force     是否重新下载已有的文件
     */
    public static void download(Context context, @DrawableRes int iconResId, String channel, String url, boolean force) {
        // An empty version name makes downloadWithListener take the file name from the URL.
        downloadWithListener(context, url, "", force, new NotificationListener(context, iconResId, channel));
    }

    /**
     * 下载安装包, 进度交给监听器
     *
     * @param versionName 版本名称, 作为文件名; 为空时取地址中的文件名
     * @param force       是否重新下载已有的文件
     */
    public static void downloadWithListener(Context context, String url, String versionName, boolean force,
                                            @Nullable FileDownloadListener listener) {
        // A version name of "release" gives the file release.apk; the same name reused means the
        // same path, where force decides whether an existing file is downloaded again.
        String name = TextUtils.isEmpty(versionName) ? FileNameUtils.fromUrl(url) : versionName + ".apk";
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        Logger.info(LogModule.VERSION, "Download apk: [%s] -> [%s]", url, file);
        FileDownloader.getImpl().create(url).setPath(file.getAbsolutePath()).setForceReDownload(force)
                .setListener(listener).start();
    }

    /**
     * 通知栏显示下载进度, 完成后安装
     */
    private static class NotificationListener extends FileDownloadListener {
        private final Context context;
        private final NotificationManager manager;
        private final NotificationCompat.Builder builder;

        NotificationListener(Context context, @DrawableRes int iconResId, String channel) {
            // Keeps the application context, so the listener, which lives until the download ends,
            // holds no Activity.
            this.context = context.getApplicationContext();
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and later require a channel; the channel string serves as its id, its
                // name and the notification title, and low importance keeps it silent.
                manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
            }
            // setOnlyAlertOnce makes only the first notify alert; later progress updates replace
            // it quietly.
            builder = new NotificationCompat.Builder(context, channel).setSmallIcon(iconResId).setContentTitle(channel)
                    .setContentText(context.getString(R.string.lib_version_download_progress)).setOnlyAlertOnce(true);
        }

        private void show(BaseDownloadTask task, int textResId, int percent) {
            builder.setContentText(context.getString(textResId)).setProgress(100, percent, false);
            // The task id is the notification id, so each download updates its own single
            // notification.
            manager.notify(task.getId(), builder.build());
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Multiplying as long avoids int overflow for large files; 512 of 2048 bytes gives 25.
            // A total of 0 or less shows 0.
            show(task, R.string.lib_version_download_progress, totalBytes > 0 ? (int) (soFarBytes * 100L / totalBytes) : 0);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Removes the progress notification before launching the installer for the saved file.
            manager.cancel(task.getId());
            ApkInstaller.install(context, new File(task.getTargetFilePath()));
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            show(task, R.string.lib_version_download_paused, totalBytes > 0 ? (int) (soFarBytes * 100L / totalBytes) : 0);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Logger.warn(LogModule.VERSION, e, "Download apk failed: [%s]", task.getUrl());
            // Logs the failure with the URL and leaves the notification showing the error text at
            // 0 percent.
            show(task, R.string.lib_version_download_error, 0);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }
    }
}
