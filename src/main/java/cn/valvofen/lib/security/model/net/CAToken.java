/*
 * Server response for a CA order, deserialized into mutable fields that @Keep protects from
 * shrinking. It holds the payment status, the CA user and PIN, and the identity and bank account
 * data needed to apply for a certificate. The nested BankAccount groups the account fields into
 * one object.
 */
package cn.valvofen.lib.security.model.net;

import android.support.annotation.Keep;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 服务端为一个 CA 订单给出的凭证: 订单是否已支付, CA 用户与 PIN, 申请证书所需的身份信息
 */
@Keep
@Getter
@Setter
@ToString
public class CAToken {
    private boolean payStatus;
    private String caUserId;
    private String pin;
    private String token;
    private String dn;
    private String userId;
    private String tradeNo;
    private String envsn;
    private String envSnCode;
    private String telephone;
    private String idCardNumber;
    private String licenseNumber;
    private String userName;
    private String companyName;
    private BankAccount bankAccount;

    @Keep
    @Getter
    @Setter
    @ToString
    public static class BankAccount {
        private String account;
        private String accountName;
        private String accountBank;
        private String accountAddressCode;
    }
}
