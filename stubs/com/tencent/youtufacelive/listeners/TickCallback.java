package com.tencent.youtufacelive.listeners;

/**
 * Stand-in for Tencent YouTu's face-live library: one colour step of the mask.
 */
public interface TickCallback {
    void onTick(int index, int innerTickCount, int innerTickFinalCount);
}
