/*
 * Mutable per-user certificate status returned to the page as JSON. It pairs a caUserId with its
 * existence status and an optional error message.
 */
package cn.valvofen.lib.security.model.js;

import android.support.annotation.Keep;

import cn.valvofen.lib.security.model.EnumExistStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

// 一个用户的证书状态, 以 JSON 交给页面
@Keep
@Getter
@Setter
@ToString
public class GetCertStatusResult {
    private String caUserId;
    private EnumExistStatus status;
    private String errorMsg;

    public GetCertStatusResult(String caUserId, EnumExistStatus status, String errorMsg) {
        this.caUserId = caUserId;
        this.status = status;
        this.errorMsg = errorMsg;
    }
}
