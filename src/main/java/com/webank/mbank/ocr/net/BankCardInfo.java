/*
 * Bank card upload response, held as public string fields that stay null when unset; being
 * Serializable, it can be put in a Bundle.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

/**
 * 银行卡上传的应答; bankcardNoPhoto 为卡号区域图片的 Base64.
 */
public class BankCardInfo implements Serializable {
    public String bankcardNo;
    public String ocrId;
    public String orderNo;
    public String bankcardValidDate;
    public String warningCode;
    public String warningMsg;
    public String bankcardNoPhoto;
    public String multiWarningCode;
    public String multiWarningMsg;
    public String clarity;
    public String retry;
}
