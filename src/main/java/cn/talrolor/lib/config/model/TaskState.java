/*
 * Two-valued state of an md5 sync: idle or failed.
 */
package cn.talrolor.lib.config.model;

/**
 * 一次md5同步的状态
 */
public enum TaskState {
    IDLE,
    FAIL
}
