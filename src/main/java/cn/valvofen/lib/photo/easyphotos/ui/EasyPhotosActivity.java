/*
 * Lets the user pick images, and videos when enabled, through the system content picker, then
 * filters the picks against the limits and type switches in PhotoConfig. onCreate launches the
 * picker only on a fresh start. onActivityResult collects the returned URIs, resolves each to a
 * file path and returns Photo objects and paths under the EasyPhotos result keys. A cancel, a null
 * answer or a missing picker app finishes the activity with no result set.
 */
package cn.valvofen.lib.photo.easyphotos.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.talrolor.lib.util.system.ApkInstaller;
import cn.valvofen.lib.photo.easyphotos.EasyPhotos;
import cn.valvofen.lib.photo.easyphotos.config.PhotoConfig;
import cn.valvofen.lib.photo.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;

/**
 * 相册: 由系统的文件选择器选取, 按 PhotoConfig 的类型和数量筛选后以 EasyPhotos 的结果键返回.
 */
public class EasyPhotosActivity extends FragmentActivity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the picker launched earlier is still open and delivers its result to
        // this instance, so launching again would open a second picker.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // With videos allowed, the type is widened to everything and EXTRA_MIME_TYPES narrows it
        // back to images and videos.
        if (PhotoConfig.showVideo) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        // Multiple selection is allowed only when the combined limits exceed one: count 1 with
        // videoCount 0 gives a single pick, while count 1 with videoCount 1 allows several.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, PhotoConfig.count + PhotoConfig.videoCount > 1);
        // If no app handles the request, the activity finishes here instead of letting
        // startActivityForResult throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) == null) {
            finish();
            return;
        }
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // A multi-select answer arrives as ClipData, and a single pick may arrive only in getData,
        // so both are checked.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        // Picks past the limits, and types the album does not offer, are left out.
        ArrayList<Photo> photos = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        int images = 0;
        int videos = 0;
        for (Uri uri : uris) {
            String type = getContentResolver().getType(uri);
            if (type == null || !(type.startsWith("image/") || type.startsWith("video/"))) {
                continue;
            }
            // A video is dropped when videos are off or videoCount is reached. An image is dropped
            // when count is reached, or when it is a GIF and GIFs are off. With count 2 and three
            // images picked, the first two are kept.
            if (type.startsWith("video/") ? !PhotoConfig.showVideo || videos >= PhotoConfig.videoCount
                    : images >= PhotoConfig.count || (!PhotoConfig.showGif && type.equals("image/gif"))) {
                continue;
            }
            // A URI that cannot be resolved to a path is skipped, and because the counters rise
            // only after this check, it does not use up a slot.
            String path = ApkInstaller.getPathFromUri(this, uri);
            if (path == null) {
                continue;
            }
            if (type.startsWith("video/")) {
                videos++;
            } else {
                images++;
            }
            photos.add(new Photo(new File(path).getName(), path, type));
            paths.add(path);
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, photos);
        result.putStringArrayListExtra(EasyPhotos.RESULT_PATHS, paths);
        // Never set to true here, so callers always read false.
        result.putExtra(EasyPhotos.RESULT_SELECTED_ORIGINAL, false);
        setResult(RESULT_OK, result);
        finish();
    }
}
