// Stand-in for Meituan's Logan log library (not served): appends each entry, AES-encrypted with the
// configured key and IV and Base64-encoded, as one line of the day's file under the configured path.
package com.dianping.logan;

import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Logan {
    private static LoganConfig config;

    public static void init(LoganConfig loganConfig) {
        config = loganConfig;
    }

    public static synchronized void w(String log, int type) {
        if (config == null) {
            return;
        }
        long now = System.currentTimeMillis();
        String entry = now + "\t" + type + "\t" + Thread.currentThread().getName() + "\t" + log;
        File file = new File(config.path, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)));
        try {
            file.getParentFile().mkdirs();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(config.encryptKey16, "AES"),
                    new IvParameterSpec(config.encryptIV16));
            byte[] sealed = cipher.doFinal(entry.getBytes("UTF-8"));
            try (Writer out = new FileWriter(file, true)) {
                out.write(Base64.encodeToString(sealed, Base64.NO_WRAP) + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
