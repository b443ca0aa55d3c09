/*
 * Immutable pair of model and SDK version strings, both set only by the constructor.
 */
package com.webank.mbank.ocr.tools;

/**
 * 机型与系统版本, 用于匹配识别配置.
 */
public class DeviceInfo {
    public final String model;
    public final String sdk;

    public DeviceInfo(String model, String sdk) {
        this.model = model;
        this.sdk = sdk;
    }
}
