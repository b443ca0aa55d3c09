/*
 * Face verification states, each with an explicit numeric code.
 */
package cn.valvofen.lib.verify.personal.model.net;

/**
 * 人脸认证状态
 */
public enum FaceVerifyStatus {
    PROCESSING(0),
    SUCCESS(1),
    FAIL(2);

    private final int value;

    FaceVerifyStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return 对应的状态, 未知的值为null
     */
    public static FaceVerifyStatus fromValue(int value) {
        // Linear scan over the constants. For example, 1 gives SUCCESS, while 3 gives null, so
        // callers have to handle null.
        for (FaceVerifyStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
