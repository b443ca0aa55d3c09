/*
 * Bank card result held by OcrSettings and replaced with a fresh instance on each startScan; it
 * keeps the number-area image as a Bitmap and is not Serializable.
 */
package com.webank.mbank.ocr.net;

import android.graphics.Bitmap;

/**
 * 银行卡识别结果.
 */
public class EXBankCardResult {
    public String ocrId;
    public String bankcardNo;
    public String orderNo;
    public String bankcardValidDate;
    public String warningCode;
    public String warningMsg;
    public String imageSrc;
    public String multiWarningCode;
    public String multiWarningMsg;
    public String clarity;
    public Bitmap bankcardNoPhoto;
}
