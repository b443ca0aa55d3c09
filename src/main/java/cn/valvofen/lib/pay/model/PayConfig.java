/*
 * Per-channel app id lookup backed by an EnumMap.
 */
package cn.valvofen.lib.pay.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * 各支付渠道的AppId
 */
public class PayConfig {
    private final Map<PayChannel, String> appIds = new EnumMap<>(PayChannel.class);

    public void addChannel(PayChannel channel, String appId) {
        // Adding a channel again replaces its id. getAppId returns null for a channel that was
        // never added.
        appIds.put(channel, appId);
    }

    public String getAppId(PayChannel channel) {
        return appIds.get(channel);
    }
}
