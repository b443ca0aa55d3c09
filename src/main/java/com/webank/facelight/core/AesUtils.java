/*
 * Helpers for encrypting user data with AES under a key made fresh for each use.
 */
package com.webank.facelight.core;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用户信息加密: 每次新生成 16 位的密钥, AES/CBC/PKCS5Padding, 向量取密钥本身.
 */
public class AesUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static String generateKey() {
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // SecureRandom picks each of the 16 characters from 62 choices; as ASCII they encode
            // to 16 bytes, an AES-128 key.
            key.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return key.toString();
    }

    public static byte[] encrypt(String data, String charset, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES takes 16, 24 or 32 key bytes, but the IV must be exactly 16, so here only a 16-byte
        // key works.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // An unknown charset name throws UnsupportedEncodingException, passed up through throws
        // Exception.
        return cipher.doFinal(data.getBytes(charset));
    }
}
