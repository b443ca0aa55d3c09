/*
 * Business type sent when requesting a business serial number. getValue returns the fixed code 1,
 * 2 or 3, not the ordinal.
 */
package cn.valvofen.lib.verify.personal.model.net;

/**
 * 申请业务流水号的业务类型
 */
public enum BusinessType {
    /** 人像认证 */
    PORTRAIT_IDENTITY(1),
    /** 个人认证(手动输入身份信息) */
    PERSONAL_AUTHENTICATION_MENUAL(2),
    /** 个人认证 */
    PERSONAL_AUTHENTICATION(3);

    private final int value;

    BusinessType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
