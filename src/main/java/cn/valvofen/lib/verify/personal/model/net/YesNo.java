package cn.valvofen.lib.verify.personal.model.net;

/**
 * getValue maps YES to 1 and NO to 0, the reverse of their ordinals.
 */
public enum YesNo {
    YES(1),
    NO(0);

    private final int value;

    YesNo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
