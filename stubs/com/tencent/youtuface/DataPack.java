package com.tencent.youtuface;

/**
 * Stand-in for Tencent YouTu's face reflection library: what the reflection run collected, per
 * mask state (0 start, 1 delay, 2 end): frames seen and their mean brightness.
 */
public class DataPack {
    public final int[] frames = new int[3];
    public final double[] luma = new double[3];
}
