/*
 * Holds the fields of an operation request on top of what AppRequest carries: app and card type,
 * id number, united number, operator name and an integer operation type. It implements
 * Serializable. The getters and setters only read and write the public fields.
 */
package quatetix.saas.mobileshield.sdk.business.data;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.entity.data.request.AppRequest;

/**
 * The fields are public, so code can set them directly or through the setters with the same
 * effect.
 */
public class OperationRequest extends AppRequest implements Serializable {

    public String appType;
    public String cardType;

    public String idNumber;

    public String unitedNo;

    public String opName;

    /**
     * Defaults to 0 until setOperType is called, because an int cannot be null; the String fields
     * start as null.
     */
    public int operType;

    public String getAppType() {
        return appType;
    }

    public String getCardType() {
        return cardType;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getOpName() {
        return opName;
    }

    public int getOperType() {
        return operType;
    }

    public String getUnitedNo() {
        return unitedNo;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }

    public void setUnitedNo(String unitedNo) {
        this.unitedNo = unitedNo;
    }
}
