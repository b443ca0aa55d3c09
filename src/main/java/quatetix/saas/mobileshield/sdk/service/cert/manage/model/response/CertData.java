/*
 * Read-only result: the class has getters but never assigns its private fields, so they hold
 * whatever the code that built the object put there. Anything left unset reads as false from
 * isSuccess and null from every other getter. A successful reply may carry order numbers or the
 * certificates.
 */
package quatetix.saas.mobileshield.sdk.service.cert.manage.model.response;

import java.io.Serializable;

/**
 * 证书业务结果：成功标志、错误码，订单信息或签名证书、加密证书、加密私钥（数字信封）
 */
public class CertData implements Serializable {
    private boolean success;
    private String code;
    private String signCert;
    private String encCert;
    private String encPrivate;
    private String tradeNo;
    private String orderNo;
    private String caOrderId;

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getSignCert() {
        return signCert;
    }

    public String getEncCert() {
        return encCert;
    }

    public String getEncPrivate() {
        return encPrivate;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getCaOrderId() {
        return caOrderId;
    }
}
