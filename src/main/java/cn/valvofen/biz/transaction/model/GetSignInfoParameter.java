/*
 * Immutable request body for fetching signature info, built as (userId, uuid), the reverse of
 * GetEncryptInfoParameter's order.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

/**
 * 获取签名信息的请求参数
 */
@Keep
public class GetSignInfoParameter {
    private String userId;
    private String uuid;

    public GetSignInfoParameter(String userId, String uuid) {
        this.userId = userId;
        this.uuid = uuid;
    }

    public String getUserId() {
        return userId;
    }

    public String getUuid() {
        return uuid;
    }
}
