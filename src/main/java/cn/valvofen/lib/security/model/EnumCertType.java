/*
 * Chooses which certificate's public key is compared in status queries.
 */
package cn.valvofen.lib.security.model;

/**
 * 比对公钥所用的证书: 签名证书或加密证书
 */
public enum EnumCertType {
    RSA_SIGNATURE, SM2_SIGNATURE, SM2_ENCRYPTION
}
