package com.tencent.youtufacelive.listeners;

/**
 * Stand-in for Tencent YouTu's face-live library: mask states 0 start, 1 delay, 2 end.
 */
public interface IYTMaskStateListener {
    void onStateChanged(int state);
}
