/*
 * Computes a file's MD5 while streaming it in 8 KB chunks and returns the hex text from
 * ByteUtils.bytesToHex; any exception, such as a missing file, gives null.
 */
package cn.talrolor.lib.util.digest;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import app.crypto.oid.ByteUtils;

/**
 * MD5 摘要.
 */
public class Md5Utils {

    /**
     * @return 文件 MD5 的十六进制文字, 读取失败时为 null
     */
    public static String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reading stops at end of file, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return ByteUtils.bytesToHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
