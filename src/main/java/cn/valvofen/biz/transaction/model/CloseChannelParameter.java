/*
 * Immutable request body that closes a transaction channel by uuid and user id; both are set only
 * through the constructor.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

/**
 * 关闭交易通道的请求参数
 */
@Keep
public class CloseChannelParameter {
    private String uuid;
    private String userId;

    public CloseChannelParameter(String uuid, String userId) {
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
