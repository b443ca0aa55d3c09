/*
 * Holds a page's current address. It starts from the fragment's "url" argument, or about:blank
 * when the arguments or that key are missing, and setUri replaces it.
 */
package cn.talrolor.lib.webview.component.model;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 页面数据: 当前地址, 初始为Fragment参数url
 */
public class WebViewModel {
    private Uri uri;

    public WebViewModel(Fragment fragment) {
        Bundle arguments = fragment.getArguments();
        String url = arguments != null ? arguments.getString("url") : null;
        uri = Uri.parse(url != null ? url : "about:blank");
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
