/*
 * Payment channels keyed by the numeric platform value the page sends: 1, 2 and 3.
 */
package cn.valvofen.lib.pay.model;

/**
 * 支付渠道, 值为页面参数中的platform
 */
public enum PayChannel {
    WECHAT(1),
    ALIPAY(2),
    BROWSER(3);

    private final int value;

    PayChannel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return 对应的渠道, 未知的值为null
     */
    public static PayChannel fromValue(int value) {
        // Linear scan over all constants. For example, 2 returns ALIPAY, while 0 or 4 returns
        // null, so callers must check for null.
        for (PayChannel channel : values()) {
            if (channel.value == value) {
                return channel;
            }
        }
        return null;
    }
}
