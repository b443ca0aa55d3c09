/*
 * Carries two boolean flags that EnvConfigLoader fills from the environment JSON asset; both stay
 * false unless the JSON sets them.
 */
package cn.talrolor.lib.util.utils;

import android.support.annotation.Keep;

@Keep
public class EnvAssetConfig {
    private boolean beifa;
    private boolean showTestPage;
    public boolean isBeifa() {
        return beifa;
    }

    public void setBeifa(boolean beifa) {
        this.beifa = beifa;
    }

    /**
     * Always returns true, so the check in EnvConfigLoader rejects only a missing or unparsable
     * file.
     */
    public boolean isValid() {
        return true;
    }


    public boolean isShowTestPage() {
        return showTestPage;
    }

    public void setShowTestPage(boolean showTestPage) {
        this.showTestPage = showTestPage;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EnvAssetConfig{");
        sb.append("beifa=").append(beifa);
        sb.append(", showTestPage=").append(showTestPage);
        sb.append('}');
        return sb.toString();
    }
}
