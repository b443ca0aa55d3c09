/*
 * Bean for the WeChat app id read from the asset config. isValid accepts it only when the id is
 * non-empty.
 */
package cn.valvofen.lib.pay.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 支付配置(assets/config_pay.json): 微信AppId
 */
@Keep
public class PayAssetConfig {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * A null id and an empty id both count as invalid.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(appId);
    }
}
