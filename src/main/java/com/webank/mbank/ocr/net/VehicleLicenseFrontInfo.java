/*
 * Vehicle licence front-page fields, all strings; OcrSettings creates one instance and startScan
 * does not replace it.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

/**
 * 行驶证正页结果, 与 VehicleLicenseTranscript(副页)成对.
 */
public class VehicleLicenseFrontInfo implements Serializable {
    public String orderNo;
    public String ocrId;
    public String sign;
    public String imageSrc;
    public String plateNo;
    public String vehicleType;
    public String owner;
    public String address;
    public String useCharacter;
    public String model;
    public String vin;
    public String engineNo;
    public String registeDate;
    public String issueDate;
    public String licenseStamp;
}
