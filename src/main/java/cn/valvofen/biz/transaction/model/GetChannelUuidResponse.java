/*
 * Server reply that carries a channel uuid and a flag saying whether an electronic signature is
 * needed; the fields are read through getUuid and needSignature.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

/**
 * 获取交易通道uuid的返回数据
 */
@Keep
public class GetChannelUuidResponse {
    private String uuid;
    /** 是否需要电子签名 */
    private boolean needSignature;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean needSignature() {
        return needSignature;
    }

    public void setNeedSignature(boolean needSignature) {
        this.needSignature = needSignature;
    }
}
