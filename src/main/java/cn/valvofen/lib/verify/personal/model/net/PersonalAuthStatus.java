/*
 * Three states with no explicit codes; only their names and ordinals identify them.
 */
package cn.valvofen.lib.verify.personal.model.net;

/**
 * 个人认证状态
 */
public enum PersonalAuthStatus {
    /** 认证中 */
    PERSONAL_AUTHENTICATION_PROCESSING,
    PERSONAL_AUTHENTICATION_SUCCESS,
    PERSONAL_AUTHENTICATION_FAIL
}
