/*
 * Lazily creates and caches one ISecurity per security platform, so every caller asking for the
 * same platform gets the same instance. The getter is synchronized, so two concurrent first calls
 * cannot create two instances.
 */
package cn.valvofen.lib.security;

import java.util.EnumMap;
import java.util.Map;

import cn.valvofen.lib.security.core.ISecurity;
import cn.valvofen.lib.security.model.EnumSecurityPlatform;
import cn.valvofen.lib.security.sanwei.SanWeiSecurity;

/**
 * 每个安全平台一个 ISecurity 实现
 */
public class SecurityFactory {
    private static final Map<EnumSecurityPlatform, ISecurity> securities = new EnumMap<>(EnumSecurityPlatform.class);

    public static synchronized ISecurity getSecurity(EnumSecurityPlatform platform) {
        ISecurity security = securities.get(platform);
        // Only SANWEI has an implementation here. For any other platform nothing is created and
        // null is returned.
        if (security == null && platform == EnumSecurityPlatform.SANWEI) {
            security = new SanWeiSecurity();
            securities.put(platform, security);
        }
        return security;
    }
}
