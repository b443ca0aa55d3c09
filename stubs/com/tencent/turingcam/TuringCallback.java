package com.tencent.turingcam;

/**
 * Stand-in for Tencent's Turing face defender (not served): the result of one run.
 */
public interface TuringCallback {
    void onException(Throwable e);

    void onFinish(long retCode, byte[] data);

    void onPreviewAvailable();

    void onPreviewDestroyed();
}
