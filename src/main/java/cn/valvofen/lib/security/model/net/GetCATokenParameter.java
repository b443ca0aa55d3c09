/*
 * Immutable request body for fetching a CAToken, pairing the order id with the caller's auth
 * token; it exposes getters only.
 */
package cn.valvofen.lib.security.model.net;

import android.support.annotation.Keep;

import lombok.Getter;

/**
 * 获取 CAToken 的请求
 */
@Keep
@Getter
public class GetCATokenParameter {
    private final String orderId;
    private final String authToken;

    public GetCATokenParameter(String orderId, String authToken) {
        this.orderId = orderId;
        this.authToken = authToken;
    }
}
