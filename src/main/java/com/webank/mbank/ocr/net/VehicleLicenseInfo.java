/*
 * Holds the fields of a vehicle licence recognition result, including plate, owner, engine,
 * capacity, mass and inspection details. It is the payload of both VehicleLicenseResponse and
 * VehicleLicenseV2Response. Callers fill the public fields, reset clears every one of them, and
 * toString prints the recognised values.
 */
package com.webank.mbank.ocr.net;

import android.os.Parcel;

import java.io.Serializable;

public class VehicleLicenseInfo implements Serializable {

    /**
     * There are twenty-seven public string fields in all, and each is nulled by reset.
     */
    public String orderNo;
    public String ocrId;
    public String plateNo;  //号牌号码
    public String vehicleType; //车辆类型
    public String owner; //所有人
    public String address;
    public String useCharacter; //使用性质
    public String model;//品牌型号
    public String vin; //识别代号
    public String engineNo; //发动机号码
    public String registeDate; //注册日期
    public String issueDate; //发证日期
    public String licenseStamp; //初次领证日期
    /**
     * From here to licensePlateNum, the names match the fields of VehicleLicenseTranscript one for
     * one.
     */
    public String vehicleLicenseSide;
    public String authorizedCarryCapacity;//核定载人数
    public String authorizedLoadQuality;//核定载重质量
    public String fileNumber;//档案编号
    public String total;//总质量
    public String inspectionRecord;//检验记录
    public String externalDimensions;//外廓尺寸
    public String totalQuasiTractionMass;//准牵引总质量
    public String curbWeright;//整备质量
    public String licensePlateNum;//车牌量的

    /**
     * retry, sign and the two image sources are cleared by reset but are not printed by toString.
     */
    public String retry;
    public String sign;

    public String frontFullImageSrc;
    public String backFullImageSrc;

    /**
     * Sets all twenty-seven fields to null; a new field must be added here too, or it will keep
     * its value across a reset.
     */
    public void reset() {
        orderNo = null;
        ocrId = null;
        plateNo = null;
        vehicleType = null;
        owner = null;
        address = null;
        useCharacter = null;
        model = null;
        vin = null;
        engineNo = null;
        registeDate = null;
        issueDate = null;
        licenseStamp = null;
        vehicleLicenseSide = null;
        authorizedCarryCapacity = null;
        authorizedLoadQuality = null;
        fileNumber = null;
        total = null;
        inspectionRecord = null;
        externalDimensions = null;
        totalQuasiTractionMass = null;
        curbWeright = null;
        licensePlateNum = null;
        frontFullImageSrc = null;
        backFullImageSrc = null;
        retry = null;
        sign = null;
    }

    /**
     * The public no-argument constructor leaves every field null.
     */
    public VehicleLicenseInfo() {

    }

    /**
     * Being private, this constructor can only be called from inside this class; its body is
     * empty.
     */
    private VehicleLicenseInfo(Parcel in) {
    }

    @Override
    public String toString() {
        // StringBuffer prints null fields as null, so a fresh instance gives plateNo='null'. The
        // header says VehicleLicenseResult, and the output covers orderNo through licensePlateNum.
        return new StringBuffer("VehicleLicenseResult{")
                .append("orderNo='").append(orderNo).append('\'')
                .append(", ocrId='").append(ocrId).append('\'')
                .append(", plateNo='").append(plateNo).append('\'')
                .append(", vehicleType='").append(vehicleType).append('\'')
                .append(", owner='").append(owner).append('\'')
                .append(", address='").append(address).append('\'')
                .append(", useCharacter='").append(useCharacter).append('\'')
                .append(", model='").append(model).append('\'')
                .append(", vin='").append(vin).append('\'')
                .append(", engineNo='").append(engineNo).append('\'')
                .append(", registeDate='").append(registeDate).append('\'')
                .append(", issueDate='").append(issueDate).append('\'')
                .append(", licenseStamp='").append(licenseStamp).append('\'')
                .append(", vehicleLicenseSide='").append(vehicleLicenseSide).append('\'')
                .append(", authorizedCarryCapacity='").append(authorizedCarryCapacity).append('\'')
                .append(", authorizedLoadQuality='").append(authorizedLoadQuality).append('\'')
                .append(", fileNumber='").append(fileNumber).append('\'')
                .append(", total='").append(total).append('\'')
                .append(", inspectionRecord='").append(inspectionRecord).append('\'')
                .append(", externalDimensions='").append(externalDimensions).append('\'')
                .append(", totalQuasiTractionMass='").append(totalQuasiTractionMass).append('\'')
                .append(", curbWeright='").append(curbWeright).append('\'')
                .append(", licensePlateNum='").append(licensePlateNum).append('\'')
                .append('}')
                .toString();
    }

}
