/*
 * Maps the server's int signType to a constant and back; fromValue returns null for any value
 * other than 1 or 2.
 */
package cn.valvofen.biz.transaction.model;

/**
 * 签名类型, 值为服务端的 signType
 */
public enum EnumSignType {
    /** CA 证书签名 */
    CA(1),
    /** 普华签名(微信小程序) */
    PUHUA(2);

    private final int value;

    EnumSignType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static EnumSignType fromValue(int value) {
        // Linear scan over the two constants; the first match wins.
        for (EnumSignType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
