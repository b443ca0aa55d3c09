/*
 * Bridges page file inputs to the system picker. An open call stores the page's callback and
 * starts a chooser for a result, and onActivityResult turns the returned Intent into URIs and
 * hands them back. The single-file path (the openFileChooser overloads) and the multi-file path
 * (onShowFileChooser) share one request code and one result handler. The owning fragment must pass
 * its onActivityResult calls here, because the chooser is started through that fragment.
 */
package cn.talrolor.lib.webview.component.filechooser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 页面的文件选择(input type=file): 打开系统的文件选择, 结果交回页面; 取消时交回null
 */
public class DefaultFileChooser {
    /**
     * Only results carrying this code are handled; any other request code is ignored.
     */
    private static final int REQUEST_CODE = 0x2F1;
    private final Fragment fragment;
    private FileChooserCallback<Uri> singleCallback;
    private FileChooserCallback<Uri[]> multipleCallback;

    public DefaultFileChooser(Fragment fragment) {
        this.fragment = fragment;
    }

    public void openFileChooser(FileChooserCallback<Uri> callback) {
        openFileChooser(callback, null);
    }

    public void openFileChooser(FileChooserCallback<Uri> callback, String acceptType) {
        openFileChooser(callback, acceptType, null);
    }

    /**
     * @param capture 未使用, 拍照由系统的选择界面提供
     */
    public void openFileChooser(FileChooserCallback<Uri> callback, String acceptType, String capture) {
        singleCallback = callback;
        choose(acceptType, false);
    }

    public void onShowFileChooser(FileChooserCallback<Uri[]> callback) {
        multipleCallback = callback;
        choose(null, true);
    }

    private void choose(String acceptType, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(StringUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        // Multiple selection is requested only on the onShowFileChooser path.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        fragment.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return;
        // Stays null on cancel or on a result with no data, and null is then what both callbacks
        // receive.
        Uri[] uris = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Multi-select results arrive as ClipData; for example, three picked files give a
            // three-element array in ClipData item order.
            if (clipData != null) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clipData.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        // The single callback gets only the first URI, while the multi callback gets the whole
        // array.
        if (singleCallback != null) singleCallback.onFileChosen(uris != null ? uris[0] : null);
        if (multipleCallback != null) multipleCallback.onFileChosen(uris);
        // Clearing both makes each stored callback fire at most once per chooser.
        singleCallback = null;
        multipleCallback = null;
    }
}
