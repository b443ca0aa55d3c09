/*
 * Immutable result of setting the mobile certificate PIN. Fields are set only in the constructor,
 * and the Lombok toString omits the pin field.
 */
package cn.valvofen.lib.security.model;

import lombok.Getter;
import lombok.ToString;

/**
 * 设置移动证书密码的结果, errorCode "0" 成功; eventId 为发起页面的
 */
@Getter
@ToString(exclude = "pin")
public class CreatePinEvent {
    private final long eventId;
    private final String errorCode;
    private final String errorMsg;
    private final String pin;

    public CreatePinEvent(long eventId, String errorCode, String errorMsg, String pin) {
        this.eventId = eventId;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.pin = pin;
    }
}
