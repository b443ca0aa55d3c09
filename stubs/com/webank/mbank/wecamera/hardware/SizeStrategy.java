package com.webank.mbank.wecamera.hardware;

/**
 * Stand-in for WeBank's camera library (WeCamera): how the view is sized to the preview.
 */
public class SizeStrategy {

    public static SizeStrategy defaultStrategy() {
        return new SizeStrategy();
    }
}
