package cn.valvofen.lib.security.model;

/**
 * 安全平台的配置, 按 EnumSecurityPlatform 放入 CaCertManager
 */
public interface PlatformSetting {
}
