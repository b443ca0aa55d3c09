/*
 * Used as the status field of GetCertStatusResult returned to pages.
 */
package cn.valvofen.lib.security.model;

/**
 * 证书(密钥)存在状态
 */
public enum EnumExistStatus {
    EXIST, NOT_EXIST, EXCEPTION, UNKNOWN, MORE, NOUNIT
}
