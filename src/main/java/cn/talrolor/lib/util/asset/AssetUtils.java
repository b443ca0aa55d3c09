/*
 * Reads an asset as UTF-8 text through FileUtils.readBytes.
 */
package cn.talrolor.lib.util.asset;

import android.content.Context;

import java.io.InputStream;

import cn.talrolor.lib.util.file.FileUtils;

/**
 * assets 读取工具.
 */
public class AssetUtils {

    /**
     * 以 UTF-8 文本读取 asset 文件, 文件不存在或读取失败时返回 null.
     */
    public static String readAsset(Context context, String fileName) {
        // try-with-resources closes the stream even when reading fails; any exception gives null.
        try (InputStream in = context.getAssets().open(fileName)) {
            return new String(FileUtils.readBytes(in), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
