/*
 * Holds the push app id and key read from the asset config, and isValid reports whether both are
 * present.
 */
package cn.valvofen.lib.push.model;

import android.support.annotation.Keep;
import android.text.TextUtils;

/**
 * 推送配置 (assets/config_push.json)
 */
@Keep
public class PushAssetConfig {

    private String appId;
    private String appKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Registration needs both.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so a missing value and a blank one both
        // fail.
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }
}
