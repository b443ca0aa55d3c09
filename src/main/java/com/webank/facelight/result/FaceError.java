/*
 * Serializable holder for an error's domain, code, user-facing description and detailed reason,
 * filled through setters. All four fields start null, and toString prints null for any field that
 * was never set.
 */
package com.webank.facelight.result;

import java.io.Serializable;

/**
 * 错误: 所属域(参数、登录、本地处理、比对服务/网络)、错误码、给用户看的描述和详细原因.
 */
public class FaceError implements Serializable {
    private String domain;
    private String code;
    private String desc;
    private String reason;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "FaceError{domain='" + domain + "', code='" + code + "', desc='" + desc + "', reason='" + reason + "'}";
    }
}
