/*
 * Immutable request body that asks for a channel uuid for a user and QR code, with channel type
 * and an optional sign type. The sign type is sent as its int value, or null when none is given.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

/**
 * 获取交易通道uuid的请求参数
 */
@Keep
public class GetChannelUuidParameter {
    private String userId;
    private String qrCode;
    /** 通道类型: 3 签名, 4 解密 */
    private int channelType;
    private EnumSignType signType;

    public GetChannelUuidParameter(String userId, String qrCode, int channelType, EnumSignType signType) {
        this.userId = userId;
        this.qrCode = qrCode;
        this.channelType = channelType;
        this.signType = signType;
    }

    public String getUserId() {
        return userId;
    }

    public String getQrCode() {
        return qrCode;
    }

    public int getChannelType() {
        return channelType;
    }

    /**
     * 未指定签名类型时为 null
     */
    public Integer getSignType() {
        // Boxed so that no sign type stays null instead of 0; CA gives 1 and PUHUA gives 2.
        return signType == null ? null : signType.getValue();
    }
}
