/*
 * Defines one file type, IMAGE, which is carried as the int 1 through getValue.
 */
package cn.valvofen.lib.resource.model;

/**
 * 文件类型
 */
public enum FileType {
    IMAGE(1);

    private final int value;

    FileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
