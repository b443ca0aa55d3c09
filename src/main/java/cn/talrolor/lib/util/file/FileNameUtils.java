package cn.talrolor.lib.util.file;

import android.net.Uri;

/**
 * 文件名工具.
 */
public class FileNameUtils {

    /**
     * 地址路径的最后一段, 如 "http://host/a/b.pdf?x=1" 得 "b.pdf".
     */
    public static String fromUrl(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}
