/*
 * Config values arrive as strings such as "0.3", so callers parse them before use.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

/**
 * 一组识别阈值, 均为字符串; autofocus 为支持自动对焦的机型列表.
 */
public class OcrConfigBlock implements Serializable {
    public String idCardBlur;
    public String bankCardBlur;
    public String sizePercent;
    public String frameCount;
    public String timeLimit;
    public String autofocus;
}
