/*
 * Holder for the push app id and key. PushNode fills it from the asset config, and
 * PushManager.initialize passes both values to MiPushClient.registerPush.
 */
package cn.valvofen.lib.push;

public class PushConfig {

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

    @Override
    public String toString() {
        return "PushConfig{" +
                "appId='" + appId + '\'' +
                ", appKey='" + appKey + '\'' +
                '}';
    }
}
