/*
 * Holds a reduced vehicle licence result: the order and OCR ids, the licence side, the capacity,
 * mass and inspection fields, sign, retry, an image source and a warning flag. reset clears the
 * string fields, and toString prints every field.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

public class VehicleLicenseTranscript implements Serializable {

    public String orderNo;
    public String ocrId;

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
    public String sign;
    /**
     * hasWarning is the only non-string field; it starts false and reset does not touch it, so a
     * true value stays true after reset.
     */
    public boolean hasWarning = false;

    public String retry;
    public String imageSrc;

    /**
     * Nulls all fifteen string fields and leaves hasWarning as it is.
     */
    public void reset() {
        orderNo = null;
        ocrId = null;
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
        retry = null;
        imageSrc = null;
        sign = null;
    }

    @Override
    public String toString() {
        // Unlike VehicleLicenseInfo's output, this one includes sign, retry and imageSrc.
        // hasWarning prints without quotes, for example hasWarning=false, and null strings print
        // as 'null'.
        return new StringBuffer("VehicleLicenseResultTranscript{")
                .append("orderNo='").append(orderNo).append('\'')
                .append(", ocrId='").append(ocrId).append('\'')
                .append(", hasWarning=").append(hasWarning)
                .append(", vehicleLicenseSide='").append(vehicleLicenseSide).append('\'')
                .append(", sign='").append(sign).append('\'')
                .append(", retry='").append(retry).append('\'')
                .append(", imageSrc='").append(imageSrc).append('\'')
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
