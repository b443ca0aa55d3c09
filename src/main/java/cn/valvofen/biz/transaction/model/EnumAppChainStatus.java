/*
 * Maps the int status of a chain bid record to a constant; fromValue returns null for any value
 * other than 0 or 1.
 */
package cn.valvofen.biz.transaction.model;

/**
 * 链上投标记录状态
 */
public enum EnumAppChainStatus {
    /** 待开标 */
    UPLOADED(0),
    /** 撤销 */
    REVOKE(1);

    private final int value;

    EnumAppChainStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static EnumAppChainStatus fromValue(int value) {
        // Linear scan over the two constants; the first match wins.
        for (EnumAppChainStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
