/*
 * Holds one session id per process in a singleton built with the class, and forwards the device id
 * and OS name for reports.
 */
package com.webank.analytics.core;

import java.util.UUID;

/**
 * 一次进程内的会话: 会话号在首次使用时生成.
 */
public class SessionHolder {

    private static final SessionHolder INSTANCE = new SessionHolder();
    /**
     * A random UUID fixed when the singleton is built; it stays the same until the process ends.
     */
    private final String sessionId = UUID.randomUUID().toString();

    public static SessionHolder getInstance() {
        return INSTANCE;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDeviceId() {
        return DeviceInfo.getDeviceId();
    }

    public String getOsName() {
        return "Android";
    }
}
