package com.webank.mbank.wecamera.error;

/**
 * Stand-in for WeBank's camera library (WeCamera): the process-wide error listener.
 */
public class CameraErrorRegistry {
    private static CameraErrorListener listener;

    public static void register(CameraErrorListener errorListener) {
        listener = errorListener;
    }

    public static void report(CameraException e) {
        if (listener != null) {
            listener.onError(e);
        }
    }
}
