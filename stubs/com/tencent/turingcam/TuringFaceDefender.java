package com.tencent.turingcam;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for Tencent's Turing face defender (an AAR with its own native code, not served). A run
 * packs what the device says of itself and of the camera (model, system, camera parameters, time)
 * with a SHA-256 of it, on a thread of its own, and reports 0 with the package; a missing camera
 * ends the run through onException.
 */
public class TuringFaceDefender {

    private static Context appContext;
    private static volatile Thread running;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getSDKVersion() {
        return "stand-in-1.0";
    }

    public static void start(final Camera camera, final TuringCallback callback) {
        running = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String facts = "model=" + Build.MODEL + ";sdk=" + Build.VERSION.SDK_INT + ";package="
                            + (appContext == null ? "" : appContext.getPackageName()) + ";camera=" + camera.getParameters().flatten()
                            + ";time=" + System.currentTimeMillis();
                    byte[] bytes = facts.getBytes(StandardCharsets.UTF_8);
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                    byte[] pack = new byte[bytes.length + digest.length];
                    System.arraycopy(bytes, 0, pack, 0, bytes.length);
                    System.arraycopy(digest, 0, pack, bytes.length, digest.length);
                    if (running == Thread.currentThread()) {
                        callback.onFinish(0, pack);
                    }
                } catch (Exception e) {
                    callback.onException(e);
                }
            }
        }, "turing");
        running.start();
    }

    public static void stop() {
        running = null;
    }
}
