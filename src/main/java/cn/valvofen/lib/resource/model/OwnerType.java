/*
 * Maps user and department ownership to 1 and 2, with fromValue as the reverse lookup.
 */
package cn.valvofen.lib.resource.model;

/**
 * 资源归属类型
 */
public enum OwnerType {
    USER(1),
    DEPARTMENT(2);

    private final int value;

    OwnerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * null for an unknown value.
     */
    public static OwnerType fromValue(int value) {
        // fromValue(2) gives DEPARTMENT, while 0 or any other value falls through to null.
        for (OwnerType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
