/*
 * Base64 both ways through android.util.Base64; null input gives null output.
 */
package cn.talrolor.lib.util.codec;

import android.util.Base64;

/**
 * Base64 编解码(证书、公钥等).
 */
public class CodecUtils {

    public static byte[] decode(String text) {
        return text == null ? null : Base64.decode(text, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        // NO_WRAP gives one line with no line breaks.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
