/*
 * File and asset helpers built on readBytes(InputStream) and writeBytes. They report failure in
 * different ways: readBytes(File) returns null, writeBytes returns false, readFile throws, and
 * copyAssets and writeFile print the stack trace.
 */
package cn.talrolor.lib.util.file;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 文件读写工具.
 */
public class FileUtils {

    /**
     * 把 assets 下的目录 assetDir 连同子目录复制到 destDir.
     */
    public static void copyAssets(Context context, String assetDir, File destDir) {
        try {
            // list gives an empty array for a file path, so that case copies it as a file; a
            // directory recurses with each child name added to both paths.
            String[] names = context.getAssets().list(assetDir);
            if (names == null || names.length == 0) {
                try (InputStream in = context.getAssets().open(assetDir)) {
                    // writeBytes creates the parent directories; its false result is ignored here.
                    writeBytes(readBytes(in), destDir.getAbsolutePath());
                }
                return;
            }
            for (String name : names) {
                copyAssets(context, assetDir + "/" + name, new File(destDir, name));
            }
        } catch (IOException e) {
            // Each recursive call catches its own failure, so one bad child is printed and its
            // siblings are still copied.
            e.printStackTrace();
        }
    }

    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readBytes(in), "UTF-8");
        }
    }

    /**
     * 写入文本, 需要时创建上级目录.
     */
    public static void writeFile(File file, String content) {
        try {
            writeBytes(content.getBytes("UTF-8"), file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用 files 目录下的子目录, 不存在时创建.
     */
    public static File getDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // The result of mkdirs is ignored; the File is returned either way.
        dir.mkdirs();
        return dir;
    }

    /**
     * @return 文件内容, 读取失败时为 null
     */
    public static byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readBytes(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeBytes(byte[] data, String path) {
        File file = new File(path);
        // A bare relative name has no parent, so no directory is made.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // An existing file is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * 字节数转为 "512B"、"1.5KB"、"2.25MB" 这样的文字.
     */
    public static String formatSize(String bytes) {
        // Text that is not a number throws NumberFormatException. For example "1536" gives 1.50,
        // and the regex trims it to "1.5KB"; "2097152" gives 2.00, trimmed to "2MB"; "512" gives
        // "512B". GB is the largest unit, so 2^40 gives "1024GB".
        double size = Double.parseDouble(bytes);
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + units[0]
                : String.format(Locale.CHINA, "%.2f", size).replaceAll("\\.?0+$", "") + units[unit];
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at end of stream; the caller closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
