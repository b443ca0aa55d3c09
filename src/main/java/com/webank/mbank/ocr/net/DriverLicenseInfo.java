/*
 * Holds the fields of a driver's licence read back from recognition, as the payload type of
 * DriverLicenseOcrApi.DriverLicenseResponse. All fields are public strings filled from outside;
 * reset clears them and toString prints them as name='value' pairs.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

/**
 * 驾驶证信息
 */

public class DriverLicenseInfo implements Serializable {

    public String ocrId;
    public String orderNo;
    public String name;
    public String sex;
    public String nationality;
    public String birth;
    public String address;
    public String fetchDate;
    public String driveClass; //准驾车型
    public String validDateFrom;
    public String validDateTo;
    public String licenseStamp; //初次领证日期
    public String licenseNo; //档案编号
    /**
     * retry is the one field reset leaves as it is, and toString prints neither retry nor
     * imageSrc.
     */
    public String retry;
    public String imageSrc;

    /**
     * Sets every other field to null, so a reused instance carries no values over from an earlier
     * result.
     */
    public void reset() {
        ocrId = null;
        orderNo = null;
        name = null;
        sex = null;
        nationality = null;
        birth = null;
        address = null;
        fetchDate = null;
        driveClass = null;
        validDateFrom = null;
        validDateTo = null;
        licenseStamp = null;
        licenseNo = null;
        imageSrc = null;
    }

    @Override
    public String toString() {
        // StringBuffer.append writes a null field as the text null, so an unfilled result prints,
        // for example, name='null'. The header reads ResultOfDriverLicense rather than the class
        // name.
        return new StringBuffer("ResultOfDriverLicense{")
                .append("ocrId='").append(ocrId).append('\'')
                .append(", orderNo='").append(orderNo).append('\'')
                .append(", name='").append(name).append('\'')
                .append(", sex='").append(sex).append('\'')
                .append(", nationality='").append(nationality).append('\'')
                .append(", birth='").append(birth).append('\'')
                .append(", address='").append(address).append('\'')
                .append(", fetchDate='").append(fetchDate).append('\'')
                .append(", driveClass='").append(driveClass).append('\'')
                .append(", validDateFrom='").append(validDateFrom).append('\'')
                .append(", validDateTo='").append(validDateTo).append('\'')
                .append(", licenseStamp='").append(licenseStamp).append('\'')
                .append(", licenseNo='").append(licenseNo).append('\'')
                .append('}').toString();
    }
}
