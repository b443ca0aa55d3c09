/*
 * Maps the two resource categories to the ints 1 and 2 that requests carry, and fromValue maps an
 * int back to its category.
 */
package cn.valvofen.lib.resource.model;

/**
 * 资源类型: 公开或私有 (私有资源要先取得读取地址, 见 ReadAuthManager)
 */
public enum MediaCategory {
    PUBLIC_RESOURCE(1),
    PRIVATE_RESOURCE(2);

    private final int value;

    MediaCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * null for an unknown value.
     */
    public static MediaCategory fromValue(int value) {
        // Scans both constants in order; fromValue(3) matches neither and returns null.
        for (MediaCategory category : values()) {
            if (category.value == value) {
                return category;
            }
        }
        return null;
    }
}
