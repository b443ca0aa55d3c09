/*
 * Builds an upload id by hashing, in order, the image file, the optional video file and the
 * payload string with SHA-256, as 64 lowercase hex characters.
 */
package com.webank.facelight.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 上传的消息号: 照片、视频(可无)与附加串的 SHA-256, 十六进制.
 */
public class FaceVideoEncoder {

    public static String createMessageId(File image, File video, String payload) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        update(digest, image);
        // A null video only skips its part; the image and payload are always hashed.
        if (video != null) {
            update(digest, video);
        }
        // String.valueOf turns a null payload into "null", so null and the text "null" give the
        // same id.
        digest.update(String.valueOf(payload).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void update(MessageDigest digest, File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // Streams in 8 KB pieces so a large video is never held whole in memory.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
