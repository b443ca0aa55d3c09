package com.webank.mbank.wecamera.hardware;

/**
 * Stand-in for WeBank's camera library (WeCamera): one preview run.
 */
public class PreviewSession {
}
