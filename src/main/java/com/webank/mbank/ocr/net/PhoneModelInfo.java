package com.webank.mbank.ocr.net;

/**
 * 问题机型的阈值: phoneSDK 为 "0" 时匹配该机型的所有系统版本.
 */
public class PhoneModelInfo extends OcrConfigBlock {
    public String phoneModel;
    public String phoneSDK;
}
