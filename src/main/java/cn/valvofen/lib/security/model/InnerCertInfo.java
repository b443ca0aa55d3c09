/*
 * Mutable bean of certificate details, all kept as strings, including validity bounds, issuer,
 * serial number and algorithms; Lombok supplies accessors and toString.
 */
package cn.valvofen.lib.security.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 证书详情
 */
@Getter
@Setter
@ToString
public class InnerCertInfo {
    private String country;
    private String from;
    private String hashAlg;
    private String issuer;
    private String pubKey;
    private String seriealNum;
    private String signAlg;
    private String to;
    private String version;
    private String user;
}
