/*
 * Certificate algorithms with their key length in bits and SDK key type. Both RSA sizes share the
 * key type "RSA", so keyType alone cannot tell them apart.
 */
package cn.valvofen.lib.security.model;

/**
 * 证书算法: 密钥长度与 SDK 的密钥类型("SM2" 或 "RSA", 信息服务的 algType 也用它)
 */
public enum EnumAlgorithm {
    SM2(256, "SM2"),
    RSA_1024(1024, "RSA"),
    RSA_2048(2048, "RSA");

    private final int length;
    private final String keyType;

    EnumAlgorithm(int length, String keyType) {
        this.length = length;
        this.keyType = keyType;
    }

    public int getLength() {
        return length;
    }

    public String getKeyType() {
        return keyType;
    }
}
