/*
 * Mutable response bean kept by @Keep for JSON. It carries the verification status as a
 * PersonalAuthStatus plus an error message, and the status stays null until set.
 */
package cn.valvofen.lib.verify.personal.model.net;

import android.support.annotation.Keep;

/**
 * 查询个人认证结果的返回
 */
@Keep
public class CheckUserAuthenticationStatusResponse {
    private PersonalAuthStatus status;
    private String errorMsg;

    public PersonalAuthStatus getStatus() {
        return status;
    }

    public void setStatus(PersonalAuthStatus status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
