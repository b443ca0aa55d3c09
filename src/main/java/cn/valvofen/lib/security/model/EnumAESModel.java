/*
 * Maps each AES mode to the SDK's crypto mode constant: ECB to the no-IV mode and CBC to the
 * with-IV mode.
 */
package cn.valvofen.lib.security.model;

import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;

/**
 * AES 模式, 值为 SDK 对称加解密的 model
 */
public enum EnumAESModel {
    ECB(CryptoSegment.MODE_NO_IV),
    CBC(CryptoSegment.MODE_WITH_IV);

    private final int value;

    EnumAESModel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
