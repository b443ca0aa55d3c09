/*
 * Selects the data cipher in DecryptDigitalEnvelopeAndDataJSParameter requests.
 */
package cn.valvofen.lib.security.model;

/**
 * 对称加密算法
 */
public enum EnumSymmetryEncryptionType {
    AES_ECB, AES_CBC
}
