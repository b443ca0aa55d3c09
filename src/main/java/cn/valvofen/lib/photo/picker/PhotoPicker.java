/*
 * Lets the user take a photo or pick one from the gallery, then uploads it and reports the outcome
 * through SelectPictureCallback. show opens an action sheet and remembers the activity. The chosen
 * item requests camera permission or opens the album, and the host activity must forward its
 * results to onActivityResult. A local file that exists is wrapped in a ResourceItem and handed to
 * ResourceUploader; success depends on whether the upload returned a URL. Cancellations and
 * failures report false with a message and no item.
 */
package cn.valvofen.lib.photo.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.talrolor.lib.permission.PermissionCallbackAdapter;
import cn.talrolor.lib.permission.PermissionRequester;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.file.FileUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.ApkInstaller;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.widget.actionsheet.ActionItem;
import cn.talrolor.lib.widget.actionsheet.ActionSheet;
import cn.valvofen.lib.resource.ResourceUploader;
import cn.valvofen.lib.resource.model.MediaCategory;
import cn.valvofen.lib.resource.model.OwnerType;
import cn.valvofen.lib.resource.model.ResourceItem;
import cn.valvofen.lib.resource.upload.UploadCallback;

import java.io.File;

/**
 * 图片选择工具类
 */


public class PhotoPicker implements ActionSheet.ActionSheetListener, UploadCallback {

    /**
     * The two request codes tell album and camera results apart in onActivityResult; that method
     * ignores any other code.
     */
    private final static int REQUEST_SELECT_PHOTO = 0x3e8;
    private final static int REQUEST_TAKE_PHOTO = 0x3e9;

    /**
     * Set only by show. onItemClick passes this field on, so show must run before sheet items are
     * handled.
     */
    private FragmentActivity activity;

    /** 拍照图片文件 */
    private File cameraFile;

    /** 媒体分类 */
    private final MediaCategory mediaCategory;

    /** 上传策略 */
    private final OwnerType uploadPolicy;

    /** 上传文件目录 */
    private final String remoteDir;

    /** 文件名 */
    private final String fileName;

    /** 文件名后缀 */
    private final String fileSuffix;

    /** 回调对象 */
    private final SelectPictureCallback callback;

    /** 上传对象 */
    private ResourceUploader uploader;

    /**
     * Constructor
     *
     * @param mediaCategory 媒体分类
     * @param uploadPolicy  上传策略
     * @param remoteDir     上传文件目录
     * @param fileName      文件名
     * @param fileSuffix    文件名后缀
     * @param callback      回调对象
     */
    public PhotoPicker(MediaCategory mediaCategory, OwnerType uploadPolicy, String remoteDir, String fileName, String fileSuffix, SelectPictureCallback callback) {
        this.mediaCategory = mediaCategory;
        this.uploadPolicy = uploadPolicy;
        this.remoteDir = remoteDir;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
        this.callback = callback;
    }

    /**
     * 打开底部对话框，选择图片地址
     *
     * @param activity 活动对象
     */
    public void show(FragmentActivity activity) {
        this.activity = activity;

        // Item ids 0 and 1 match the cases in onItemClick.
        ActionItem[] items = new ActionItem[2];
        items[0] = new ActionItem(0, "拍照");
        items[1] = new ActionItem(1, "从手机相册选择");
        ActionSheet.createBuilder(activity, activity.getSupportFragmentManager())
                .setTitle((String) null)
                .setMessage(null)
                .setCancelButtonTitle("取消")
                .setItems(items)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean canceled) {
        // Only an explicit cancel reports here. Dismissing after picking an item does not, because
        // that path reports its own result later.
        if (canceled) {
            callback.onSelectPictureComplete(false, "用户取消", null);
        }
    }

    @Override
    public void onItemClick(ActionSheet actionSheet, int selectedId) {
        switch (selectedId) {
            case 0:
                openCamera(activity);
                break;

            case 1:
                openAlbum(activity);
                break;

            default:
                break;
        }
    }

    /** 打开照相机 */
    public void openCamera(final FragmentActivity activity) {
        // The capture file is created only after permission is granted. On denial, cameraFile
        // keeps its earlier value or stays null.
        PermissionRequester.requestCamera(activity, new PermissionCallbackAdapter() {
            @Override
            public void onResult(boolean success) {
                super.onResult(success);
                Logger.info(LogModule.PHOTO, "success: [%s]", success);
                if (success) {
                    // A millisecond timestamp name gives each capture its own file in the
                    // "file_upload" directory.
                    cameraFile = new File(FileUtils.getDir(AppContextHolder.getContext(), "file_upload"), String.format("%s.jpg", System.currentTimeMillis()));
                    // The camera app writes into cameraFile. A false result means the camera could
                    // not be started, and the failure is reported at once with an empty message.
                    if (ApkInstaller.openCamera(activity, cameraFile, REQUEST_TAKE_PHOTO)) {
                        Logger.info(LogModule.PHOTO, "Open camera success, cameraImageFile: [%s]", cameraFile);
                    } else {
                        Logger.warn(LogModule.PHOTO, "Open camera failed, cameraImageFile: [%s]", cameraFile);
                        callback.onSelectPictureComplete(false, "", null);
                    }
                } else {
                    callback.onSelectPictureComplete(false, "", null);
                }
            }
        });
    }

    /** 打开相册 */
    public void openAlbum(final FragmentActivity activity) {
        if (ApkInstaller.openAlbum(activity, REQUEST_SELECT_PHOTO)) {
            Logger.info(LogModule.PHOTO, "Open photo success");
        } else {
            Logger.warn(LogModule.PHOTO, "Open photo failed");
            callback.onSelectPictureComplete(false, "打开相册失败", null);
        }

    }

    /**
     * 回调
     *
     * @param requestCode 请求类型
     * @param resultCode  返回值
     * @param data        数据对象
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO) {
            // Success is judged by the file existing, not by resultCode; resultCode only chooses
            // the error message.
            if (cameraFile != null && cameraFile.exists()) {
                Logger.info(LogModule.PHOTO, "Take photo success, cameraImageFile: [%s]", cameraFile);
                onPathChosen(cameraFile.getAbsolutePath());
            } else {
                String errorMsg;
                if (resultCode == Activity.RESULT_CANCELED) {
                    errorMsg = "用户取消";
                } else {
                    errorMsg = "拍照失败";
                }
                Logger.warn(LogModule.PHOTO, "Take photo failed, errorMsg: [%s]", errorMsg);
                callback.onSelectPictureComplete(false, errorMsg, null);
            }
        } else {
            if (requestCode == REQUEST_SELECT_PHOTO) {
                String imagePath = null;
                Uri uri;
                // The path is resolved only on RESULT_OK with a non-null Uri; the Uri is assigned
                // inside the condition.
                if (resultCode == Activity.RESULT_OK && (uri = ApkInstaller.getUriFromIntent(AppContextHolder.getContext(), data)) != null) {
                    imagePath = ApkInstaller.getPathFromUri(AppContextHolder.getContext(), uri);
                }
                // An empty path or a missing file reports "用户取消" on RESULT_CANCELED and "选择图片失败"
                // otherwise.
                if (StringUtils.isNotEmpty(imagePath) && new File(imagePath).exists()) {
                    Logger.info(LogModule.PHOTO, "Select photo success, imagePath: [%s]", imagePath);
                    onPathChosen(imagePath);
                } else {
                    String errorMsg;
                    if (resultCode == Activity.RESULT_CANCELED) {
                        errorMsg = "用户取消";
                    } else {
                        errorMsg = "选择图片失败";
                    }
                    Logger.warn(LogModule.PHOTO, "Select photo failed, errorMsg: [%s]", errorMsg);
                    callback.onSelectPictureComplete(false, errorMsg, null);
                }
            }
        }
    }

    /** 路径选择回调 */
    private void onPathChosen(String imagePath) {
        // Every upload reuses the constructor's name, suffix, policy and category. The extension
        // is forced to ".jpg" whether the file came from the camera or the album.
        ResourceItem media = new ResourceItem(fileName, fileSuffix, uploadPolicy, mediaCategory, true, imagePath, false);
        media.setFileExtension(".jpg");

        // A new uploader is made for each chosen file, with this object as its callback, so
        // onComplete delivers the final result.
        uploader = new ResourceUploader(AppContextHolder.getContext(), remoteDir, this);
        uploader.upload(media);
    }

    @Override
    public void onProgress(@NonNull ResourceItem media, float progress) {

    }

    @Override
    public void onComplete(boolean allReady, @NonNull ResourceItem media) {
        // Success depends only on a non-empty URL; allReady is not consulted.
        if (StringUtils.isNotEmpty(media.getUrl())) {
            Logger.info(LogModule.PHOTO, "File Upload success, imageUrl: [%s]", media.getUrl());
            callback.onSelectPictureComplete(true, "", media);
        } else {
            Logger.warn(LogModule.PHOTO, "File Upload failed, uploadFile: [%s]", media);
            callback.onSelectPictureComplete(false, "上传失败", null);
        }
    }

    private void handleMessage(String message) {}
}
