/*
 * Carries the identity card fields returned by recognition, as the data type of both
 * IdCardResponse and IdCardV2Response; it has no behaviour beyond toString.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

public class IdCardInfo implements Serializable {
    public String name;
    public String sex;
    public String nation;
    public String birth;
    public String address;
    public String idcard;
    public String validDate;
    public String authority;
    public String sign;
    public String orderNo;
    public String ocrId;
    public String warning;
    public String multiWarning;
    public String clarity;
    public String frontCrop;
    public String backCrop;
    /**
     * retry is the one field toString leaves out.
     */
    public String retry;

    @Override
    public String toString() {
        // String concatenation prints a null field as null, so an unfilled name shows as
        // name='null'; the header reads Result rather than the class name.
        return "Result{" +
                "name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", nation='" + nation + '\'' +
                ", birth='" + birth + '\'' +
                ", address='" + address + '\'' +
                ", idcard='" + idcard + '\'' +
                ", validDate='" + validDate + '\'' +
                ", authority='" + authority + '\'' +
                ", sign='" + sign + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", ocrId='" + ocrId + '\'' +
                ", warning='" + warning + '\'' +
                ", multiWarning='" + multiWarning + '\'' +
                ", clarity='" + clarity + '\'' +
                ", frontCrop='" + frontCrop + '\'' +
                ", backCrop='" + backCrop + '\'' +
                '}';
    }
}
