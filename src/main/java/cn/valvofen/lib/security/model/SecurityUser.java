/*
 * Mutable context for one CA user passed to the SDK layer. Only caCompanyId is fixed at
 * construction; identity, order, bank account and certificate-status fields are set afterwards as
 * a flow needs them. Lombok leaves pin and envSnCode out of toString. Because caCompanyId is
 * final, Lombok generates a getter for it but no setter.
 */
package cn.valvofen.lib.security.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 调用 SDK 的用户信息: CA 用户、PIN、申请证书所需的身份与订单信息
 */
@Getter
@Setter
@ToString(exclude = {"pin", "envSnCode"})
public class SecurityUser {
    /**
     * CA TICKET id, 决定使用哪个证书服务
     */
    private final String caCompanyId;
    private String caUserId;
    private String pin;
    private String dn;
    private String token;
    private String userId;
    private String tradeNo;
    private String telephone;
    private String idCardNumber;
    private String licenseNumber;
    private String userName;
    private String envsn;
    private String envSnCode;
    private String companyName;
    private String account;
    private String accountName;
    private String accountBank;
    private String accountAddressCode;
    private String pushType;
    private String caOrderId;
    private String publicKey;
    private String toTime;
    private String nowDate;
    private int status;
    private boolean unit;
    private EnumCertType certType;

    public SecurityUser(String caCompanyId) {
        this.caCompanyId = caCompanyId;
    }
}
