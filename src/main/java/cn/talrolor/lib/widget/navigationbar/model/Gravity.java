/*
 * Three alignments with fixed ints 0, 1 and 2. Styles store the int, and fromValue turns it back,
 * falling back to CENTER.
 */
package cn.talrolor.lib.widget.navigationbar.model;

/**
 * 导航栏文字的对齐方式, value 为 H5 传入的值
 */
public enum Gravity {
    LEFT(0),
    CENTER(1),
    RIGHT(2);

    private final int value;

    Gravity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 未知的值按居中处理
     */
    public static Gravity fromValue(int value) {
        // Linear search over the three constants; for example, 2 returns RIGHT and -1 returns
        // CENTER.
        for (Gravity gravity : values()) {
            if (gravity.value == value) {
                return gravity;
            }
        }
        return CENTER;
    }
}
