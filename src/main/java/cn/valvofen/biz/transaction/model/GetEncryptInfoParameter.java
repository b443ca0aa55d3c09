/*
 * Immutable request body for fetching encrypted keys, built as (uuid, userId); note
 * GetSignInfoParameter takes the same two Strings in the other order.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

/**
 * 获取加密信息的请求参数
 */
@Keep
public class GetEncryptInfoParameter {
    private String uuid;
    private String userId;

    public GetEncryptInfoParameter(String uuid, String userId) {
        this.uuid = uuid;
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUserId() {
        return userId;
    }
}
