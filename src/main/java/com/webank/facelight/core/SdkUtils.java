/*
 * Static helpers for the face SDK: a Base64 check, RSA encryption of the AES key under the
 * embedded server key, a device id, and the host app's version name.
 */
package com.webank.facelight.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * SDK 工具: Base64 判断, 用服务端公钥(RSA)加密用户信息的 AES 密钥, 设备号与应用版本.
 */
public class SdkUtils {

    /**
     * 刷脸服务的 RSA 公钥(X.509); 本仓库中与 stubs 下的服务替身成对.
     */
    private static final String SERVER_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDPpmPV/Rsh2+8fUtPA/Nrd0w/jFyCgSEpg7V3AK+Y2j2MXXkw8ixk2rBp+Yj7mqawEi+DyQZy/wKckbKYdh9+yT4qOR79845BbHel547WScmseHZuxN3vUlcyFYAq/buedGP5cQkipuqBO5s30lI2HDOasHv5EcuugBdJXYoKDdwIDAQAB";

    public static boolean isBase64(String text) {
        try {
            Base64.decode(text, Base64.DEFAULT);
            // The decoder accepting the text is not enough; after removing whitespace the text
            // must be only Base64 letters with at most two trailing '='. An empty string passes.
            return text.replaceAll("\\s", "").matches("[A-Za-z0-9+/]*={0,2}");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String encryptAesKey(byte[] aesKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(SERVER_PUBLIC_KEY, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding; the result is Base64 with no line breaks.
        return Base64.encodeToString(cipher.doFinal(aesKey), Base64.NO_WRAP);
    }

    /**
     * IMEI, 无权限或取不到时为 Android ID.
     */
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public static String getDeviceId(Context context) {
        try {
            // Without READ_PHONE_STATE the IMEI read is skipped and the Android ID is used.
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // On newer Android versions this can throw SecurityException, a RuntimeException,
                // caught below.
                String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (imei != null) {
                    return imei;
                }
            }
        } catch (RuntimeException e) {
            // 取 IMEI 失败时用 Android ID
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android ID becomes an empty string.
        return androidId == null ? "" : androidId;
    }

    /**
     * 接入应用的版本名.
     */
    public static String getStage(Context context) {
        try {
            // Looks up the host app's own package, so NameNotFoundException only leads to an empty
            // string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
