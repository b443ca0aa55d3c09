/*
 * Certificate bundle for one algorithm: sign and encryption certificates, the enveloped encryption
 * private key and both public keys, all held as strings.
 */
package cn.valvofen.lib.security.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 证书: 签名证书、加密证书、加密私钥(数字信封)及两张证书的公钥
 */
@Getter
@Setter
@ToString
public class Cert {
    private EnumAlgorithm algorithm;
    private String signCert;
    private String encCert;
    private String encPrivate;
    private String signPublicKey;
    private String encPublicKey;
}
