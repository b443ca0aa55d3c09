/*
 * Kept configuration model whose isValid check accepts every instance, since it always returns
 * true.
 */
package cn.talrolor.extension.base.model;

import android.support.annotation.Keep;

/**
 * 安全管控资产配置(config_safe_control.json).
 */
@Keep
public class SafeControlAssetConfig {

    public boolean isValid() {
        return true;
    }
}
