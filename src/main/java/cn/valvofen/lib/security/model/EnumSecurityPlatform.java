/*
 * SANWEI is the only platform, and the only one SecurityFactory builds.
 */
package cn.valvofen.lib.security.model;

/**
 * 安全平台
 */
public enum EnumSecurityPlatform {
    SANWEI
}
