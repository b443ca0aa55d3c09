/*
 * Immutable result of creating a CA order, set only through the constructor; Lombok adds getters
 * and a toString of all three fields.
 */
package cn.valvofen.lib.security.model;

import lombok.Getter;
import lombok.ToString;

/**
 * CA 订单: 订单号, 以及之后申请证书所用的密码卡号(envsn)和管理密码(envSnCode)
 */
@Getter
@ToString
public class CertOrderResult {
    private final String envsn;
    private final String caOrderId;
    private final String envSnCode;

    public CertOrderResult(String envsn, String caOrderId, String envSnCode) {
        this.envsn = envsn;
        this.caOrderId = caOrderId;
        this.envSnCode = envSnCode;
    }
}
