/*
 * ID card result held by OcrSettings and replaced with a fresh instance on each startScan, so
 * every field starts null and type starts at 0 for a new scan.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

/**
 * 身份证识别结果: 人像面与国徽面的字段及各面图片的路径. type 0 双面, 1 人像面, 2 国徽面.
 */
public class EXIDCardResult implements Serializable {
    public int type;
    public String frontImageSrc;
    public String name;
    public String sex;
    public String nation;
    public String birth;
    public String address;
    public String idcard;
    public String frontWarning;
    public String frontMultiWarning;
    public String frontClarity;
    public String frontCrop;
    public String backImageSrc;
    public String authority;
    public String validDate;
    public String backWarning;
    public String backMultiWarning;
    public String backClarity;
    public String backCrop;
    public String sign;
    public String orderNo;
    public String ocrId;

    @Override
    public String toString() {
        // Prints only type, name, idcard, authority, validDate, both image paths and orderNo;
        // unset fields print as null.
        return "EXIDCardResult{type=" + type + ", name='" + name + "', idcard='" + idcard + "', authority='" + authority
                + "', validDate='" + validDate + "', frontImageSrc='" + frontImageSrc + "', backImageSrc='" + backImageSrc
                + "', orderNo='" + orderNo + "'}";
    }
}
